// Backend stand-in (the app's real server is not here): serves the files of a folder by request path over
// HTTP on 127.0.0.1, a missing file being a 404, so the reply is whatever the folder holds. The app's own
// URLs stay as written; point them here with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// Run: java stubs/Backend.java stubs/sample 8080
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class Backend {
    public static HttpServer start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Backend stand-in: serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
