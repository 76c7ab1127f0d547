/*
 * Replacement for the template server (outside, can't be had): a small HTTP server on this
 * machine that serves the template ID.json of a folder for GET ...?id=ID&t=, and {"rc":"ERR"}
 * for an id the folder doesn't have. Point the app at it with Printer.setUrl or _SPIRIT.setUrl.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TemplateServer {

    /** Starts on the loopback address and this port (0: any free one), serving folder's templates. */
    public static HttpServer start(File folder, int port) throws IOException {
        return JsonServer.start(port, request -> {
            String id = "";
            String query = request.getRequestURI().getQuery();
            for (String param : (query == null ? "" : query).split("&"))
                if (param.startsWith("id="))
                    id = param.substring(3);
            File tpl = new File(folder, id + ".json");
            return tpl.isFile() && folder.equals(tpl.getParentFile())
                    ? Files.readAllBytes(tpl.toPath())
                    : "{\"rc\":\"ERR\"}".getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The address for Printer.setUrl: the template id and "&t=" follow it. */
    public static String url(HttpServer server) {
        return JsonServer.url(server, "/api/load-template?id=");
    }
}
