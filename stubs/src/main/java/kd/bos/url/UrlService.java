// Stand-in for the host platform's URL service: the domain context URL is a setting (system property kd.domain.contextUrl).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.domain.contextUrl", "http://localhost:8080/ierp");
    }
}
