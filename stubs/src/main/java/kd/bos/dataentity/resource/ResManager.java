// Stand-in for the platform's resource manager: the default text, with its {0}-style arguments filled in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /** The text with %1, %2, ... replaced by the arguments. */
    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        for (int i = args.length; i > 0; i--) {
            text = text.replace("%" + i, String.valueOf(args[i - 1]));
        }
        return text;
    }
}
