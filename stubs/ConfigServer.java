// Stand-in for the config and event server that the library talks to; it is not that server.
// Run: java stubs/ConfigServer.java PORT DIR
// GET /config/{appName} answers the file DIR/{appName}.json (404 when there is none);
// POST /events prints each event body as one line.

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigServer {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/config/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/config/".length()) + ".json");
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/events", exchange -> {
            String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("event: " + event.replace('\n', ' '));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Config server stand-in on http://127.0.0.1:" + args[0] + ", serving " + dir);
    }
}
