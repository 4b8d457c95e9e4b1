/*
 * Stand-in for the garage doors push server, which is not rebuilt here (the real one commands the
 * doors). An HTTPS server that answers GET on the app's push path (GetNotification.PushPath) with
 * the replies it was given, one per request, in order, and an empty body once none is left; other
 * paths get 404. It prints each request's query.
 *
 * By hand (as root, for port 443), after a build has made target/push-stub.p12:
 *   java stubs/push/PushServer.java target/push-stub.p12 '{"Title":"Door","Text":"Opened"}' ...
 */
package push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
    public static final String PATH = "/iot/superlift/push/";
    /** The password of the key store that the build makes. */
    public static final String PASSWORD = "push-stub";

    private final Queue<String> replies = new ArrayDeque<>();
    /** The query of each request on PATH, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();
    private final HttpsServer server;

    public PushServer(String keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Adds replies to those still to be given. */
    public synchronized PushServer reply(String... texts) {
        replies.addAll(Arrays.asList(texts));
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().equals(PATH)) {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("push request: " + query);
            queries.add(query);
            synchronized (this) {
                body = replies.isEmpty() ? "" : replies.remove();
            }
        } else {
            status = 404;
            body = "not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public PushServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new PushServer(args[0], 443).reply(Arrays.copyOfRange(args, 1, args.length)).start();
        System.out.println("push stand-in on https://127.0.0.1:443" + PATH);
    }
}
