// Stand-in for the supply-chain library's Kuaidi100 helper: the account setting and the report of a failed query.
package kd.scm.common.kuaidi100.util;

import java.util.Map;

import kd.bos.form.IFormView;

public class KuaidiUtil {
    private static volatile String account;

    public static boolean IsExistAccount() {
        return account != null && !account.trim().isEmpty();
    }

    /** The host's part: the Kuaidi100 account (null: none, the default). */
    public static void setAccount(String key) {
        account = key;
    }

    /** Shows why a query failed. */
    public static void setVerify(Map<String, Object> resultMap, IFormView view) {
        view.showTipNotification(String.valueOf(resultMap.get("message")));
    }
}
