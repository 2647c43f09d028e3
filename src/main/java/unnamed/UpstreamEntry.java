/*
 * Parses one upstream object of an adapter config. The route prefix defaults to "/upstream/" plus
 * the id, and the path prefixes are gathered by GatewayConfig.collectPaths.
 */
package unnamed;

import java.util.List;

import org.json.JSONObject;

/**
 * 适配器的一个上游站点。
 */
public final class UpstreamEntry {
    /** 上游 ID */
    public final String id;
    /** 上游来源站点，不带末尾斜杠 */
    public final String origin;
    /** 网关代理路径中的路由前缀 */
    public final String routePrefix;
    /** 交给该上游的路径前缀 */
    public final List<String> pathPrefixes;

    public UpstreamEntry(String id, JSONObject entry) {
        this.id = id;
        origin = entry.optString("origin", "").trim().replaceAll("/+$", "");
        routePrefix = LocalGateway.firstNonEmpty(entry.optString("routePrefix", ""), "/upstream/" + id);
        pathPrefixes = GatewayConfig.collectPaths(entry.optJSONArray("pathPrefixes"));
    }
}
