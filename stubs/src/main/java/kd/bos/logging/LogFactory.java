// Stand-in for the platform's logger factory: writes to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getSimpleName());
    }

    public static Log getLog(String name) {
        String shown = name.substring(name.lastIndexOf('.') + 1);
        return new Log() {
            // Both info methods drop their message here, unlike the platform's logger, which
            // writes info at its configured level.
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String message, Object... args) {
            }

            @Override
            public void warn(String message) {
                System.err.println(shown + ": " + message);
            }

            @Override
            public void warn(String message, Throwable t) {
                System.err.println(shown + ": " + message + " " + t);
            }

            @Override
            public void error(String message) {
                System.err.println(shown + ": " + message);
            }

            @Override
            public void error(String message, Throwable t) {
                System.err.println(shown + ": " + message + " " + t);
            }

            @Override
            public void error(Throwable t) {
                System.err.println(shown + ": " + t);
            }
        };
    }
}
