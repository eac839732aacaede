// Backend stand-in (the app's real server is not here): serves the files of a folder by request path on
// 127.0.0.1, a missing file being a 404, so the reply is whatever the folder holds. It answers as a proxy:
// plain requests over HTTP, CONNECT tunnels over HTTPS with a self-signed certificate for backend.example that
// keytool makes into target/backend.p12 when it is missing. The app's own URLs stay as written; point them here
// with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, the same for https, and trust the certificate with
// -Djavax.net.ssl.trustStore=target/backend.p12 -Djavax.net.ssl.trustStorePassword=backend.
// Run: java stubs/Backend.java stubs/sample 8080
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    public static final Path KEYSTORE = Path.of("target", "backend.p12");
    public static final String PASSWORD = "backend";

    public static ServerSocket start(Path folder, int port) throws Exception {
        HttpHandler files = exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        };
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", files);
            server.start();
        }
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
                }
            } catch (IOException closed) {
                http.stop(0);
                https.stop(0);
            }
        }).start();
        return proxy;
    }

    /** Hands a proxy connection to the HTTP server, or after a CONNECT head to the HTTPS one, both ways. */
    private static void forward(Socket client, int httpPort, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> {
                    try {
                        server.getInputStream().transferTo(client.getOutputStream());
                        client.shutdownOutput();
                    } catch (IOException ignored) {
                        // either side closed
                    }
                });
                back.start();
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // either side closed
        }
    }

    private static SSLContext sslContext() throws Exception {
        if (!Files.exists(KEYSTORE)) {
            Files.createDirectories(KEYSTORE.getParent());
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-keystore", KEYSTORE.toString(), "-storepass", PASSWORD, "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=backend.example", "-ext", "SAN=dns:backend.example").inheritIO().start().waitFor();
        }
        KeyStore keys = KeyStore.getInstance(KEYSTORE.toFile(), PASSWORD.toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Backend stand-in: serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
