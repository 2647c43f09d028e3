package unnamed;

import android.webkit.JavascriptInterface;

import com.telvatia.codeverify.mobile.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript 接口 MobileShellGateway：本地网关的状态。
 */
public final class GatewayBridge {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public GatewayBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** {"ready":..., "baseUrl": "" until ready, "adapters": [...]}, or ready false with no gateway. */
    @JavascriptInterface
    public final String state() {
        try {
            LocalGateway gateway = activity.gateway;
            if (gateway == null) {
                return "{\"ready\":false}";
            }
            boolean ready = gateway.isReady();
            return new JSONObject()
                    .put("ready", ready)
                    .put("baseUrl", ready ? gateway.baseUrl() : "")
                    .put("adapters", new JSONArray(gateway.adapters.keySet()))
                    .toString();
        } catch (Exception error) {
            return "{\"ready\":false}";
        }
    }
}
