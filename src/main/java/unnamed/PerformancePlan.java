/*
 * Immutable result of PerformanceMonitor.plan: the capability tier taken from the snapshot, and a
 * WebView profile that is either "reduced" or that same tier.
 */
package unnamed;

/**
 * {@link PerformanceMonitor#plan(long)} 的结果。
 */
public final class PerformancePlan {
    /** 设备能力等级："low"、"standard" 或 "high" */
    public final String capabilityTier;
    /** WebView 配置：有压力信号时为 "reduced"，否则等于能力等级 */
    public final String webViewProfile;

    public PerformancePlan(String capabilityTier, String webViewProfile) {
        this.capabilityTier = capabilityTier;
        this.webViewProfile = webViewProfile;
    }
}
