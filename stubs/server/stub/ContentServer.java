package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which can't be had here: the dance list server, the hosts of
 * the dances' jsons, covers and videos, and the update and ad server. It serves a folder a host
 * name (root/HOST/PATH) over plain HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443, with the
 * certificate in the key store that the system property stub.keystore names. The JVM that runs the
 * app resolves those names to 127.0.0.1 through stubs/hosts and trusts the certificate (see
 * pom.xml).
 */
public class ContentServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static ContentServer instance;

    private volatile File root;

    /**
     * Starts the server once a JVM; later calls only point it at another root.
     */
    public static synchronized ContentServer serve(File root) throws Exception {
        if (instance == null) {
            instance = new ContentServer();
            instance.listen();
        }
        instance.root = root;
        return instance;
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stub.keystore")), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        File file = new File(new File(root, host), exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
