// Stand-in for the platform's file service: keeps the paths of the files it holds; none until some are put in.
package kd.bos.fileservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, String> files = new ConcurrentHashMap<>();

    /** The host's part: a file the service holds under a path, stored at its real path. */
    public void putFile(String path, String realPath) {
        files.put(path, realPath);
    }

    /** The real path of a held file, or null. */
    public String getRealPath(String path) {
        return path == null ? null : files.get(path);
    }
}
