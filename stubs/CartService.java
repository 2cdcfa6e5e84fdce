/*
 * Stand-in for the HTTP service whose contracts the example checks (a user's own service, which
 * can't be had here): a small cart service that keeps its carts in memory. JDK only, bound to
 * localhost. Run it with: java stubs/CartService.java PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class CartService {

    private static final Map<String, String> carts = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/carts", CartService::handle);
        server.start();
        System.out.println("CartService listening on localhost:" + port);
    }

    // POST /carts stores a new cart; GET and PUT /carts/{id} read and replace a stored one.
    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = path.replaceFirst("^/carts/?", "");
        boolean stored = !id.isEmpty() && carts.containsKey(id);

        if (id.isEmpty() && method.equals("POST")) {
            id = String.valueOf(lastId.incrementAndGet());
            carts.put(id, body);
            send(exchange, 201, cart(id));
        } else if (stored && method.equals("GET")) {
            send(exchange, 200, cart(id));
        } else if (stored && method.equals("PUT")) {
            carts.put(id, body);
            send(exchange, 200, cart(id));
        } else {
            send(exchange, 404, "{\"errors\":[{\"message\":\"no cart for " + method + " " + path + "\"}]}");
        }
    }

    private static String cart(String id) {
        return "{\"cartId\": " + id + ", \"cart\": " + carts.get(id) + "}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
