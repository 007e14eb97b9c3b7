// Stand-in for the platform's URL service: addresses on this machine, from the "domain.contexturl" setting.
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost:8080/ierp");
    }

    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
