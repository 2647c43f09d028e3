/*
 * Chooses the effective server data policy: the adapter's own object, else the top-level one, else
 * an empty object.
 */
package unnamed;

import org.json.JSONObject;

/**
 * 服务器数据策略：适配器自己的策略优先于顶层策略。
 */
public final class ServerDataPolicy {
    /** 生效的策略，两者都没有时为空对象 */
    public final JSONObject policy;

    public ServerDataPolicy(JSONObject adapterPolicy, JSONObject rootPolicy) {
        policy = adapterPolicy != null ? adapterPolicy : rootPolicy != null ? rootPolicy : new JSONObject();
    }
}
