// Stand-in for the platform's string helpers (the same as those of kd.bos.dataentity.utils).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
