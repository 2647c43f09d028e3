/*
 * Tests the local HTTP gateway end to end: serving an adapter profile, routing proxy requests to
 * upstreams, rewriting redirects and HTML, keeping cookies, adapter login and error statuses. Each
 * test starts its own gateway through GatewayHarness, with adapters built as JSON, and sends raw
 * HTTP with http(). It checks the status line or body() of the reply. Upstream servers answer with
 * their name, the method, the path and the cookie they received, so a body shows which server got
 * the request and what reached it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GatewayHarness.body;
import static unnamed.GatewayHarness.http;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayProxyTest {

    @Test
    public void bundledAdapterProfileIsServed() throws Exception {
        // With no adapters given, the gateway serves the bundled adapter, and its defaultBaseUrl
        // must equal this running gateway's base URL, so the port in it is filled in at run time.
        LocalGateway gateway = GatewayHarness.start();
        String response = http("GET", gateway.baseUrl() + "/gateway/local/profile", null);
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        JSONObject profile = new JSONObject(body(response));
        assertEquals(gateway.baseUrl(), profile.getJSONObject("gateway").getString("defaultBaseUrl"));
        assertFalse(profile.getJSONObject("adapter").has("login"));
    }

    @Test
    public void routesRewritesAndCookies() throws Exception {
        try (GatewayHarness.Upstream origin = new GatewayHarness.Upstream("origin");
             GatewayHarness.Upstream cdn = new GatewayHarness.Upstream("cdn");
             GatewayHarness.Upstream res = new GatewayHarness.Upstream("res")) {
            // Three routes: the origin is the default, "cdn" is reached only by its id, and "cdn2"
            // points at the res server and also claims paths under /res/.
            LocalGateway gateway = GatewayHarness.start(GatewayHarness.adapter("t", origin.origin, new JSONObject()
                .put("upstreams", new JSONArray().put(new JSONObject().put("id", "cdn").put("origin", cdn.origin))
                    .put(new JSONObject().put("id", "cdn2").put("origin", res.origin).put("pathPrefixes", new JSONArray().put("/res/"))))));
            String proxy = gateway.baseUrl() + "/gateway/t/proxy";
            // An /upstream/<id> prefix is stripped before forwarding, so /upstream/cdn/a.swf
            // arrives at cdn as /a.swf.
            assertEquals("cdn GET /a.swf cookie=null", body(http("GET", proxy + "/upstream/cdn/a.swf", null)));
            // A pathPrefixes match forwards the path unchanged (/res/b.png stays /res/b.png),
            // while the /upstream/cdn2 form on the next line strips down to /c.png.
            assertEquals("res GET /res/b.png cookie=null", body(http("GET", proxy + "/res/b.png", null)));
            assertEquals("res GET /c.png cookie=null", body(http("GET", proxy + "/upstream/cdn2/c.png", null)));
            // A path that matches no upstream goes to the origin, with its query string kept.
            String toOrigin = http("GET", proxy + "/other?x=1", null);
            assertTrue(toOrigin, toOrigin.startsWith("HTTP/1.1 200"));
            assertEquals("origin GET /other?x=1 cookie=null", body(toOrigin));

            // A redirect from the origin must come back with its Location pointing at the same
            // path under the proxy URL.
            assertTrue(http("GET", proxy + "/redirect", null).contains("\r\nLocation: " + proxy + "/landing?a=1\r\n"));
            assertEquals("<a href=\"" + proxy + "/x.swf\">", body(http("GET", proxy + "/page.html", null)));

            // The upstream's Set-Cookie must not reach the page; the gateway keeps the cookie
            // itself.
            assertFalse(http("GET", proxy + "/set-cookie", null).contains("Set-Cookie"));
            http("GET", proxy + "/after", null, "Cookie: page=1", "Referer: " + proxy + "/page.html");
            // The origin receives the cookie the gateway kept (sid=abc) and not the page's own
            // Cookie header.
            assertEquals("GET /after cookie=sid=abc", origin.requests.get(origin.requests.size() - 1));
            // The proxy Referer is mapped back to the origin URL and stored under the adapter id.
            assertEquals(origin.origin + "/page.html", gateway.sessionHeaders.get("t").get("Referer"));
        }
    }

    @Test
    public void loginSucceedsOnlyByItsSuccessMode() throws Exception {
        try (GatewayHarness.Upstream origin = new GatewayHarness.Upstream("origin")) {
            // Two adapters with the same origin differ only in the login success mode, so the loop
            // checks each mode against the same right and wrong passwords.
            LocalGateway gateway = GatewayHarness.start(
                GatewayHarness.adapter("exact", origin.origin, new JSONObject().put("login", GatewayHarness.login("exact-body"))),
                GatewayHarness.adapter("redirect", origin.origin, new JSONObject().put("login", GatewayHarness.login("redirect-location"))));
            for (String id : new String[]{"exact", "redirect"}) {
                String login = gateway.baseUrl() + "/gateway/" + id + "/proxy/login";
                http("POST", login, "user=u&pw=wrong");
                // A failed login must leave no session state at all, not an error value; the id is
                // the assert message, so a failure names the adapter.
                assertEquals(id, null, gateway.sessionState.get(id));
                http("POST", login, "user=u&pw=right");
                assertEquals(id, "authenticated", gateway.sessionState.get(id));
            }
            assertTrue(gateway.diagnosticsJson().contains("\"sessions\":{\""));
        }
    }

    @Test
    public void unknownRoutesAre404AndUnreachableUpstreams502() throws Exception {
        int closedPort;
        // Binding port 0 and closing at once yields a port that has no listener, so the adapter's
        // origin refuses connections.
        try (ServerSocket probe = new ServerSocket(0)) {
            closedPort = probe.getLocalPort();
        }
        LocalGateway gateway = GatewayHarness.start(GatewayHarness.adapter("t", "http://127.0.0.1:" + closedPort, new JSONObject()));
        // An unknown adapter id and an unknown action under a known id both give 404, not 502.
        assertTrue(http("GET", gateway.baseUrl() + "/gateway/none/profile", null).startsWith("HTTP/1.1 404"));
        assertTrue(http("GET", gateway.baseUrl() + "/gateway/t/other", null).startsWith("HTTP/1.1 404"));
        String response = http("GET", gateway.baseUrl() + "/gateway/t/proxy/x", null);
        assertTrue(response, response.startsWith("HTTP/1.1 502"));
        assertTrue(body(response).contains("upstream_unreachable"));
    }
}
