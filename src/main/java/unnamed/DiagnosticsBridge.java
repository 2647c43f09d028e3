package unnamed;

import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.telvatia.codeverify.mobile.MainActivity;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JavaScript 接口 MobileShellDiagnostics：导出启动诊断日志，只读地提供性能状态。
 */
public final class DiagnosticsBridge {
    /** 所属的 MainActivity 引用 */
    public final MainActivity activity;

    public DiagnosticsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /** Writes the report to Downloads and answers {"ok":true,"path":...} or {"ok":false,"error":...}. */
    @JavascriptInterface
    public final String exportStartupLog(String appState) {
        JSONObject result = new JSONObject();
        String toast;
        try {
            try {
                String report = MainActivity.buildDiagnosticReport(activity, appState);
                String path = MainActivity.writeDownloadFile(activity, MainActivity.startupLogFileName(activity),
                        report.getBytes(StandardCharsets.UTF_8));
                result.put("ok", true).put("path", path);
                toast = "诊断日志已导出：" + path;
            } catch (Exception error) {
                String reason = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
                result.put("ok", false).put("error", MainActivity.sanitizeDiagnostic(96, reason));
                toast = "诊断日志导出失败";
            }
            String text = toast;
            activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
        } catch (Exception ignored) {
        }
        return result.toString();
    }

    /** The plan and the signals' age buckets; nothing here changes the monitor. */
    @JavascriptInterface
    public final String performanceState() {
        try {
            PerformanceMonitor monitor = activity.performanceScheduler;
            if (monitor == null) {
                return "{\"ok\":false,\"error\":\"performance_unavailable\"}";
            }
            synchronized (monitor) {
                return monitor.state(System.currentTimeMillis()).toString();
            }
        } catch (Exception error) {
            return "{\"ok\":false,\"error\":\"performance_failed\"}";
        }
    }
}
