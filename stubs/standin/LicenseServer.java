/*
 * Stand-in for the licence server (outside, can't be had): a small HTTP server on this machine
 * that refuses every request with {"rc":"ERR","msg":...}. Point the app at it with the system
 * property spirit.license.url (see README).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    /** Starts on the loopback address and this port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        return JsonServer.start(port, request -> {
            request.getRequestBody().readAllBytes();
            return "{\"rc\":\"ERR\",\"msg\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The base URL for spirit.license.url. */
    public static String url(HttpServer server) {
        return JsonServer.url(server, "/api");
    }
}
