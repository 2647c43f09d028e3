// Stand-in for the game's server, for trying the app on this machine. It is not part of the app:
// an HTTP server on a loopback port serving the files of a folder, a login endpoint that checks the
// user and password it was started with, and a TCP port that echoes what it receives.
// Start: java stubs/gameserver/GameServer.java <folder> <user> <password> [httpPort] [tcpPort]
// The default ports are the ones the bundled adapter config (assets/gateway/adapters/local.json) names.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GameServer {

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: GameServer <folder> <user> <password> [httpPort] [tcpPort]");
            System.exit(2);
        }
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 18080;
        int tcpPort = args.length > 4 ? Integer.parseInt(args[4]) : 19200;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/", exchange -> {
            if ("/login".equals(exchange.getRequestURI().getPath())) {
                login(exchange, args[1], args[2]);
            } else {
                serveFile(exchange, root);
            }
        });
        http.start();
        ServerSocket echo = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in: http://127.0.0.1:" + httpPort + " serving " + root + ", tcp echo on " + tcpPort);
        while (true) {
            Socket client = echo.accept();
            new Thread(() -> echo(client)).start();
        }
    }

    /** Answers "ok" with a session cookie for the right user and password, else "error". */
    private static void login(HttpExchange exchange, String user, String password) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        boolean accepted = "POST".equals(exchange.getRequestMethod())
            && user.equals(form.getOrDefault("username", "").trim()) && password.equals(form.get("password"));
        if (accepted) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; HttpOnly");
        }
        System.out.println(exchange.getRequestMethod() + " /login " + (accepted ? "accepted" : "refused"));
        send(exchange, 200, "text/plain; charset=utf-8", (accepted ? "ok" : "error").getBytes(StandardCharsets.UTF_8));
    }

    private static void serveFile(HttpExchange exchange, Path root) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.substring(1)).normalize();
        System.out.println(exchange.getRequestMethod() + " " + path);
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void echo(Socket client) {
        try (Socket socket = client; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            in.transferTo(out);
        } catch (IOException ignored) {
        }
    }
}
