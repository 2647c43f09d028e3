/*
 * Tests the gateway's resource cache against a loopback upstream whose request log counts real
 * fetches. A static path is served from memory, then from disk by a second gateway, and trimming
 * empties only the memory tier. Concurrent GETs of one slow resource share a single fetch, while
 * Request paths always reach the upstream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GatewayHarness.body;
import static unnamed.GatewayHarness.http;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayCacheTest {

    @Test
    public void staticResourcesAreCachedInMemoryThenOnDisk() throws Exception {
        try (GatewayHarness.Upstream origin = new GatewayHarness.Upstream("origin")) {
            JSONObject config = GatewayHarness.adapter("t", origin.origin, new JSONObject());
            String path = "/gateway/t/proxy/Resource/a.png";
            LocalGateway first = GatewayHarness.start(config);
            String fetched = body(http("GET", first.baseUrl() + path, null));
            // The second GET must match the first without a new upstream request. This gives one
            // hit and a memory byte count equal to the gateway's own.
            assertEquals(fetched, body(http("GET", first.baseUrl() + path, null)));
            assertEquals(1, origin.requests.size());
            assertEquals(1L, first.cacheStats.hits);
            assertEquals(first.memoryCacheBytes, first.cacheStats.memoryBytes);

            // A second gateway with the same config serves the path without a new upstream
            // request, so it reads the copy on disk, and its response keeps the Content-Type.
            LocalGateway second = GatewayHarness.start(config);
            String again = http("GET", second.baseUrl() + path, null);
            assertTrue(again, again.contains("Content-Type: text/plain"));
            assertEquals(fetched, body(again));
            assertEquals(1, origin.requests.size());

            // Trim level 15 must remove every memory entry and zero the byte count, while the
            // single disk index entry stays.
            first.trimMemory(15);
            assertEquals(0L, first.cacheStats.memoryBytes);
            assertTrue(first.memoryCache.isEmpty());
            assertEquals(1, first.diskCacheIndex.size());
        }
    }

    @Test
    public void concurrentGetsShareOneFetchAndRequestPathsAreNeverCached() throws Exception {
        try (GatewayHarness.Upstream origin = new GatewayHarness.Upstream("origin")) {
            LocalGateway gateway = GatewayHarness.start(GatewayHarness.adapter("t", origin.origin, new JSONObject()));
            // The upstream sleeps 300 ms on /flash/ paths, so both asynchronous GETs overlap and
            // must join one fetch.
            String movie = gateway.baseUrl() + "/gateway/t/proxy/flash/Loading.swf";
            CompletableFuture<String> one = CompletableFuture.supplyAsync(() -> get(movie));
            CompletableFuture<String> two = CompletableFuture.supplyAsync(() -> get(movie));
            assertEquals(body(one.get()), body(two.get()));
            assertEquals(1, origin.requests.size());

            String request = gateway.baseUrl() + "/gateway/t/proxy/Request/login.ashx";
            http("GET", request, null);
            http("GET", request, null);
            // The two Request GETs plus the one shared movie fetch make 3 upstream requests.
            assertEquals(3, origin.requests.size());
        }
    }

    static String get(String url) {
        try {
            return http("GET", url, null);
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
