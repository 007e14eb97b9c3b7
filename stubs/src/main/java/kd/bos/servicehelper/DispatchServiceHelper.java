// Stand-in for the platform's service dispatch: calls a service by cloud, app and name. The services come from
// the "dispatch.properties" files on the classpath ("cloud.app.Service=class name") or from register.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

/**
 * Services resolve only within this process, from register or the dispatch.properties files, and
 * run through direct reflective calls. The platform instead routes the call to the named cloud's
 * app service, which may run in another process.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** The host's part: a service that the dispatch answers with. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    public static void unregister(String cloudId, String appId, String serviceName) {
        SERVICES.remove(cloudId + "." + appId + "." + serviceName);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String key = cloudId + "." + appId + "." + serviceName;
        Object service = SERVICES.computeIfAbsent(key, DispatchServiceHelper::fromSettings);
        if (service == NONE) {
            SERVICES.remove(key);
            throw new KDException("service not found: " + key);
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                try {
                    return (T) m.invoke(service, params);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof Error) {
                        throw (Error) e.getCause();
                    }
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new KDException(e.toString());
                }
            }
        }
        throw new KDException("method not found: " + key + "." + methodName);
    }

    private static final Object NONE = new Object();

    private static Object fromSettings(String key) {
        try {
            Enumeration<URL> files = DispatchServiceHelper.class.getClassLoader().getResources("dispatch.properties");
            while (files.hasMoreElements()) {
                Properties p = new Properties();
                try (InputStream in = files.nextElement().openStream()) {
                    p.load(in);
                }
                String className = p.getProperty(key);
                if (className != null) {
                    return Class.forName(className.trim()).getConstructor().newInstance();
                }
            }
            return NONE;
        } catch (IOException | ReflectiveOperationException e) {
            throw new KDException("service not loaded: " + key + " " + e);
        }
    }
}
