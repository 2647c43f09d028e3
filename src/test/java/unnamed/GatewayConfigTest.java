/*
 * Tests GatewayConfig parsing on JSON built by GatewayHarness. It covers which page paths count as
 * register pages for each version, and that login is null when any gate fails. It also checks how
 * upstreams and socket targets are read from arrays or objects, and that the generated profile
 * omits login data while the raw JSON keeps it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GatewayConfigTest {

    /**
     * Builds adapter "a" with only a login section and replaces the harness's version "v2" with
     * the given one.
     */
    static LoginConfig parse(JSONObject login, String version) throws Exception {
        return new GatewayConfig(GatewayHarness.adapter("a", "http://game.test", new JSONObject().put("login", login))
            .put("version", version)).login;
    }

    @Test
    public void everyVersionWithARegisterPathMatchesItsPagePath() throws Exception {
        // Pairs each version with a mixed-case register page it accepts, listed after a login page
        // that must not count. Under v3, "/Register.html" gives no register path.
        String[][] cases = {{"v1", "/reg.ASPX"}, {"v7", "/REGISTER.html"}, {"v8", "/Register.HTML"}, {"v11", "/Auth/Register.html"}};
        for (String[] versionAndPage : cases) {
            JSONObject login = GatewayHarness.login("exact-body").put("pagePaths", new JSONArray().put("/login.html").put(versionAndPage[1]));
            assertEquals(versionAndPage[0], Collections.singletonList(versionAndPage[1]), parse(login, versionAndPage[0]).registerPagePaths);
        }
        JSONObject login = GatewayHarness.login("exact-body").put("pagePaths", new JSONArray().put("/Register.html"));
        assertEquals(Collections.emptyList(), parse(login, "v3").registerPagePaths);
    }

    @Test
    public void loginGatesAcceptEachSuccessModeAndRejectTheRest() throws Exception {
        LoginConfig exact = parse(GatewayHarness.login("exact-body"), "v2");
        assertEquals("/login", exact.endpoint);
        assertEquals(Arrays.asList("ok"), exact.successBodies);
        assertTrue(exact.trimResponseBody);
        assertEquals(Arrays.asList("/game.html"), parse(GatewayHarness.login("redirect-location"), "v2").successLocationPaths);
        // Each pair replaces one field of a passing exact-body login with a value the parser must
        // refuse. Examples are a lowercase method, an absolute or dot-dot endpoint, equal field
        // names, mismatched charsets, zero or 13 page paths, and duplicate or empty success
        // bodies.
        Object[][] breaks = {
            {"enabled", "true"}, {"method", "post"}, {"mode", "ajax"}, {"endpoint", "http://game.test/login"},
            {"endpoint", "/a/../login"}, {"endpoint", " "}, {"successMode", "status-200"},
            {"formFieldNames", new JSONObject().put("username", "pw").put("password", "pw")},
            {"formFieldNames", new JSONObject().put("username", "1user").put("password", "pw")},
            {"charset", new JSONObject().put("request", "GBK").put("response", "UTF-8")},
            {"trimRules", new JSONObject().put("username", true).put("password", true).put("responseBody", true)},
            {"pagePaths", new JSONArray()}, {"pagePaths", new JSONArray(Collections.nCopies(13, "/p.html"))},
            {"pagePaths", new JSONArray().put(7)}, {"successBodies", new JSONArray().put("ok").put("ok")},
            {"successBodies", new JSONArray()}, {"successLocationPaths", new JSONArray().put("/game.html")},
        };
        for (Object[] change : breaks) {
            assertNull(change[0] + "=" + change[1], parse(GatewayHarness.login("exact-body").put((String) change[0], change[1]), "v2"));
        }
        // Redirect-location logins are also refused with passwordMode md5 or with a required
        // session. An empty object is always refused.
        assertNull(parse(GatewayHarness.login("redirect-location").put("passwordMode", "md5"), "v2"));
        assertNull(parse(GatewayHarness.login("redirect-location").put("sessionRequired", true), "v2"));
        assertNull(parse(new JSONObject(), "v2"));
    }

    @Test
    public void upstreamAndSocketTargetForms() throws Exception {
        // The blank-origin upstream is dropped. Socket targets merge the top-level pair with the
        // list: the duplicate, port 70000 and the empty host fall out, and "Game.test" is
        // lowercased.
        GatewayConfig arrays = new GatewayConfig(GatewayHarness.adapter("a", "http://game.test/", new JSONObject()
            .put("upstreams", new JSONArray("[{id:'cdn',origin:'http://cdn.test//',routePrefix:'/c'},"
                + "{origin:'http://res.test',pathPrefixes:['res/','RES/']},{id:'blank',origin:' '}]"))
            .put("socket", new JSONObject("{host:'Game.test',port:9300,targets:[{host:'game.test',port:9300},"
                + "{host:'s2.test',port:70000},{host:'',port:9301},{host:'s3.test',port:9302}]}"))));
        assertEquals(2, arrays.upstreams.size());
        UpstreamEntry cdn = (UpstreamEntry) arrays.upstreams.get(0);
        UpstreamEntry res = (UpstreamEntry) arrays.upstreams.get(1);
        assertEquals("http://cdn.test", cdn.origin);
        assertEquals("/c", cdn.routePrefix);
        assertEquals("/upstream/upstream-1", res.routePrefix);
        // "res/" and "RES/" both come out as the single prefix "/res/".
        assertEquals(Arrays.asList("/res/"), res.pathPrefixes);
        assertEquals(Arrays.asList("game.test:9300", "s3.test:9302"), arrays.socketTargets);

        // In object form, an upstream's key becomes its id, and a socket port of 0 falls back to
        // 9200 on the origin's host.
        GatewayConfig fallback = new GatewayConfig(new JSONObject().put("id", "b").put("origin", "http://game.test")
            .put("socket", new JSONObject().put("port", 0))
            .put("upstreams", new JSONObject().put("cdn", new JSONObject().put("origin", "http://cdn.test"))));
        assertEquals(Arrays.asList("game.test:9200"), fallback.socketTargets);
        assertEquals("/upstream/cdn", ((UpstreamEntry) fallback.upstreams.get(0)).routePrefix);
        GatewayConfig list = new GatewayConfig(GatewayHarness.adapter("c", "http://game.test",
            new JSONObject().put("socket", new JSONArray("[{host:'a.test',port:1},{host:'a.test',port:1}]"))));
        assertEquals(Arrays.asList("a.test:1"), list.socketTargets);
    }

    @Test
    public void gatewayProfileDropsLoginSettings() throws Exception {
        JSONObject raw = GatewayHarness.adapter("a", "http://game.test", new JSONObject().put("login", GatewayHarness.login("exact-body")))
            .put("entry", new JSONObject().put("loginUrl", "/l").put("PasswordMode", "plain").put("defaultUrl", "/d"));
        GatewayConfig config = new GatewayConfig(raw);
        // The profile keeps only defaultUrl from entry, drops the login section and sets wsPath to
        // /gateway/a/ws-tcp. config.login and the raw JSON still hold the login.
        JSONObject profile = config.buildGatewayConfig("http://127.0.0.1:1");
        assertFalse(profile.getJSONObject("adapter").has("login"));
        assertEquals("{\"defaultUrl\":\"\\/d\"}", profile.getJSONObject("entry").toString());
        assertEquals("/gateway/a/ws-tcp", profile.getJSONObject("socket").getString("wsPath"));
        assertNotNull(config.login);
        assertTrue(raw.getJSONObject("adapter").has("login"));
    }
}
