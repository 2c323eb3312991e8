package app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Local stand-in for the object store that the SDKs upload files to (and a host for other local
 * HTTPS endpoints, added with {@link #handle}). It listens on 127.0.0.1 on a free port with the
 * certificate of the keystore named by the system property local.tls.keystore (made by the build,
 * and trusted by the test runs). A PUT keeps its body under the request path and answers 200 with
 * the body's MD5 as ETag; a GET answers what was kept, else 404.
 */
public class LocalHttpsServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public LocalHttpsServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("local.tls.keystore"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::store);
        server.start();
    }

    /** Serves the requests under the path with the handler instead of the object store. */
    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    private void store(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if ("PUT".equals(exchange.getRequestMethod())) {
            objects.put(path, body);
            try {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(body);
                exchange.getResponseHeaders().add("ETag", "\"" + Base64.getEncoder().encodeToString(md5) + "\"");
            } catch (Exception e) {
                throw new IOException(e);
            }
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(path)) {
            reply(exchange, 200, objects.get(path));
        } else {
            reply(exchange, 404, "no such object".getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
