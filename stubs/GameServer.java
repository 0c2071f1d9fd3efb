// Stand-in for the game's server, not the real one: it keeps scores, chat logins and messages in
// memory and serves the trivia sets in stubs/hangmantrivia. JDK only; run from the project folder
// as `java stubs/GameServer.java [port]`. It answers proxy requests (an absolute URL in the request
// line) like direct ones, so a phone JVM started with -Dhttp.proxyHost=localhost
// -Dhttp.proxyPort=PORT reaches it at the game's own URLs.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GameServer {
    private final Map<String, List<String[]>> scores = new HashMap<>();     // game -> name, score
    private final Map<String, List<String>> queues = new LinkedHashMap<>(); // chat name -> messages
    private final Path files = Paths.get("stubs", "hangmantrivia");

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).getAddress().getPort();
        System.out.println("GameServer listening on localhost:" + port);
    }

    /** Starts a server on localhost at port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/servlet/J2MEMultiplayerServlet", exchange -> game.answer(exchange, game.command(exchange)));
        server.createContext("/hangmantrivia/", exchange -> game.answer(exchange, game.file(exchange)));
        server.start();
        return server;
    }

    private String file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/hangmantrivia/".length());
        Path path = files.resolve(name).normalize();
        return path.getParent().equals(files) && Files.isRegularFile(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8) : null;
    }

    private synchronized String command(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String name = form.getOrDefault("p2", "");
        List<String[]> gameScores = scores.computeIfAbsent(form.getOrDefault("p3", ""), game -> new ArrayList<>());
        StringBuilder body = new StringBuilder();
        switch (form.getOrDefault("c", "")) {
            case "ss":
                gameScores.add(new String[]{name, form.get("p5")});
                break;
            case "s":
                gameScores.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
                gameScores.stream().limit(10).forEach(s -> body.append(s[0]).append(' ').append(s[1]).append('\n'));
                break;
            case "l":
                String free = name;
                for (int n = 2; queues.containsKey(free); n++) {
                    free = name + n;
                }
                queues.put(free, new ArrayList<>());
                body.append(free).append('\n');
                break;
            case "lo":
                queues.remove(name);
                break;
            case "sm":
                queues.values().forEach(queue -> queue.add(name + ": " + form.get("p4")));
                break;
            case "gm":
                List<String> queue = queues.getOrDefault(name, new ArrayList<>());
                queue.forEach(message -> body.append(message).append('\n'));
                queue.clear();
                break;
            default:
                return null;
        }
        return body.toString();
    }

    // 200 with the body, or 404 for a GET and 400 for a POST when there is none
    private void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        int code = body != null ? 200 : "GET".equals(exchange.getRequestMethod()) ? 404 : 400;
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
