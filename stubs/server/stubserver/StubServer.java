// Stand-in for the app's servers (API gateway, packages, Melvilia, payment, Stamps, CRM, logging and registration/save): one small HTTP server on this machine, state in memory, seeded from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    public static final String SEED = "stubs/server/seed.json";

    private static HttpServer server;

    private StubServer() {
    }

    /** Starts on localhost (0 = a free port) with a fresh state from the seed; sets melvilia.server.url. */
    public static synchronized int start(int port) {
        return start(port, SEED);
    }

    public static synchronized int start(int port, String seedPath) {
        stop();
        try {
            String seed = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
            Backend backend = new Backend(new JSONObject(seed));
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", exchange -> serve(backend, exchange));
            created.start();
            server = created;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Stub server could not start with " + seedPath, e);
        }
        int actual = server.getAddress().getPort();
        System.setProperty("melvilia.server.url", "http://localhost:" + actual + "/");
        return actual;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        Backend.Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().replaceFirst("^/+", "");
            String body = read(exchange.getRequestBody());
            JSONObject request = new JSONObject();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int at = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        request.put(decode(at < 0 ? pair : pair.substring(0, at)), at < 0 ? "" : decode(pair.substring(at + 1)));
                    }
                }
            }
            if (!body.trim().isEmpty() && !path.startsWith("loggly/")) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    request.put(key, json.get(key));
                }
            }
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            synchronized (backend) {
                reply = backend.handle(exchange.getRequestMethod(), path, request, exchange.getRequestHeaders(), base);
            }
        } catch (JSONException e) {
            reply = Backend.fail(400, "400", "Invalid request: " + e.getMessage());
        } catch (Exception e) {
            reply = Backend.fail(500, "500", String.valueOf(e));
        }
        byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        String type = reply.body instanceof String ? "text/html" : "application/json";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decode(String text) throws IOException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
