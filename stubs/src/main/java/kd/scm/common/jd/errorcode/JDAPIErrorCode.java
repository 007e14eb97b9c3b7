// Stand-in for the supply-chain library's error codes of the JD API.
package kd.scm.common.jd.errorcode;

import kd.bos.exception.ErrorCode;

public class JDAPIErrorCode {
    public static final ErrorCode INVOKE_JD_FAILED =
            new ErrorCode("INVOKE_JD_FAILED", "调用京东接口失败：{0}");
}
