/*
 * Helpers for the gateway tests. Upstream runs a JDK HttpServer with scripted paths on a free
 * loopback port and records each request. start builds a LocalGateway with extra adapters and
 * waits until it is ready. http sends raw HTTP/1.1 over a socket and returns the whole response.
 * login and adapter build config JSON.
 */
package unnamed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Loopback upstreams, a raw HTTP client and adapter configs for the gateway tests. */
final class GatewayHarness {

    /** An upstream on a loopback port that records "METHOD uri cookie=..." for each request. */
    static final class Upstream implements AutoCloseable {
        final HttpServer server;
        final String origin;
        /**
         * Synchronized because handlers can add to it while the test thread reads its size.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());

        Upstream(String name) throws IOException {
            // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            origin = "http://127.0.0.1:" + server.getAddress().getPort();
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie");
                requests.add(seen);
                int status = 200;
                String type = "text/plain";
                String body = name + " " + seen;
                // Scripted paths: /flash/ waits 300 ms, /set-cookie sets sid, and /redirect
                // answers 302 to an absolute URL. /page.html links an absolute .swf. /login
                // answers 302 to /game.html with " ok \n" only when the form has pw=right, and
                // otherwise 200 with "no".
                if (path.startsWith("/flash/")) {
                    sleep(300L);
                } else if (path.equals("/set-cookie")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
                } else if (path.equals("/redirect")) {
                    status = 302;
                    exchange.getResponseHeaders().add("Location", origin + "/landing?a=1");
                } else if (path.equals("/page.html")) {
                    type = "text/html";
                    body = "<a href=\"" + origin + "/x.swf\">";
                } else if (path.equals("/login")) {
                    boolean right = form.contains("pw=right");
                    status = right ? 302 : 200;
                    exchange.getResponseHeaders().add("Location", right ? "/game.html" : "/login.html");
                    body = right ? " ok \n" : "no";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Set after the branches so /page.html can replace the text/plain default. The
                // exact length is sent because the body is already fully built.
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException error) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** A gateway on the test application's context, with these configs beside the bundled one, ready. */
    static LocalGateway start(JSONObject... configs) {
        LocalGateway gateway = new LocalGateway(RuntimeEnvironment.getApplication());
        for (JSONObject config : configs) {
            GatewayConfig parsed = new GatewayConfig(config);
            // Adapters are keyed by id, so a later config with the same id replaces an earlier
            // one.
            gateway.adapters.put(parsed.adapterId, parsed);
        }
        gateway.start();
        // Waits at most 500 × 10 ms = 5 s and returns the gateway even if it is not ready.
        for (int wait = 0; wait < 500 && !gateway.isReady(); wait++) {
            sleep(10L);
        }
        return gateway;
    }

    /** The whole response, head and body, as ISO-8859-1 text. */
    static String http(String method, String url, String body, String... headers) throws IOException {
        URI uri = URI.create(url);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder request = new StringBuilder(method).append(' ').append(uri.getRawPath())
                .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).append(" HTTP/1.1\r\nHost: test\r\n");
            for (String header : headers) {
                request.append(header).append("\r\n");
            }
            // Content-Length is always sent, as 0 when there is no body. readAllBytes below reads
            // until the server closes the connection.
            request.append("Content-Length: ").append(data.length).append("\r\n\r\n");
            socket.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().write(data);
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    static String body(String response) {
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** A login section that passes every gate, for "exact-body" or "redirect-location". */
    static JSONObject login(String successMode) throws JSONException {
        // exact-body also turns on response-body trimming and sessionRequired with the success
        // body "ok". redirect-location leaves the bodies empty and expects /game.html.
        boolean exact = "exact-body".equals(successMode);
        return new JSONObject("{enabled:true,liveContractVerified:true,endToEndLoginVerified:true,mode:'form-post',"
            + "method:'POST',endpoint:'/login',gamePath:'/game.html',passwordMode:'plain',usernameMode:'plain',"
            + "passwordInputMode:'plain',formFieldNames:{username:'user',password:'pw'},"
            + "charset:{request:'UTF-8',response:'UTF-8'},pagePaths:['/login.html'],successMode:'" + successMode
            + "',trimRules:{username:true,password:false,responseBody:" + exact + "},sessionRequired:" + exact
            + ",successBodies:" + (exact ? "['ok']" : "[]") + ",successLocationPaths:" + (exact ? "[]" : "['/game.html']") + "}");
    }

    static JSONObject adapter(String id, String origin, JSONObject adapterSection) throws JSONException {
        // The version is fixed at v2, and callers put a different one over it afterwards.
        return new JSONObject().put("id", id).put("version", "v2").put("origin", origin).put("adapter", adapterSection);
    }
}
