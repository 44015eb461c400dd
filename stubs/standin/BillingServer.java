/*
 * Stand-in for the operator's billing web server: an HTTP server under /billing/ that answers the
 * app's api/*.jsp requests from the shared account store. Each path has its own handler; form bodies
 * may be URL-encoded or multipart/form-data. A raw handler writes a reply that is not text itself.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BillingServer {
    /** One endpoint: the request's parameters (query and form body) in, the reply body out. */
    public interface Handler {
        String handle(Map<String, String> params) throws Exception;
    }

    public final Accounts accounts;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> raw = new ConcurrentHashMap<>();
    private HttpServer server;

    public BillingServer(Accounts accounts) {
        this.accounts = accounts;
    }

    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public void onRaw(String path, HttpHandler handler) {
        raw.put(path, handler);
    }

    /** Starts on the port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/billing/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/billing/+", "");
        if (raw.containsKey(path)) {
            raw.get(path).handle(exchange);
            return;
        }
        Handler handler = handlers.get(path);
        int status = 200;
        String body;
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(form(exchange));
            body = handler == null ? "" : handler.handle(params);
            if (handler == null) {
                status = 404;
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"[^\r\n]*\r\n(?:[^\r\n]+\r\n)*\r\n(.*?)\r\n--", Pattern.DOTALL);

    /** The fields of the request body, URL-encoded or multipart/form-data. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return parse(body);
        }
        Map<String, String> params = new HashMap<>();
        for (Matcher m = PART.matcher(body); m.find(); ) {
            params.put(m.group(1), m.group(2));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
