/*
 * Immutable record of device figures handed to PerformanceMonitor. The low-RAM flag, memory
 * classes, total memory and processor count decide the capability tier in plan. The available
 * memory and low-memory flag seed the monitor's live fields.
 */
package unnamed;

/**
 * 启动时读取的设备性能快照，之后不再改变。
 */
public final class PerformanceSnapshot {
    /** 是否为低内存设备 */
    public final boolean lowRamDevice;
    /** 标准堆内存等级（MB） */
    public final int standardClassMb;
    /** 大堆内存等级（MB） */
    public final int largeClassMb;
    /** 总内存（字节） */
    public final long totalMemoryBytes;
    /** 可用内存（字节） */
    public final long availableMemoryBytes;
    /** 系统是否处于低内存状态 */
    public final boolean systemLowMemory;
    /** 处理器数量 */
    public final int processors;
    /** 系统 SDK 版本 */
    public final int sdkInt;
    /** 目标 SDK 版本 */
    public final int targetSdkVersion;
    /** WebView 主版本号（-1 表示未知） */
    public final int webViewMajor;

    /**
     * Values are stored as given, with no range checks. A standardClassMb under 128 or a
     * totalMemoryBytes under 3 GiB alone makes the tier low.
     */
    public PerformanceSnapshot(boolean lowRamDevice, int standardClassMb, int largeClassMb, long totalMemoryBytes,
            long availableMemoryBytes, boolean systemLowMemory, int processors, int sdkInt, int targetSdkVersion,
            int webViewMajor) {
        this.lowRamDevice = lowRamDevice;
        this.standardClassMb = standardClassMb;
        this.largeClassMb = largeClassMb;
        this.totalMemoryBytes = totalMemoryBytes;
        this.availableMemoryBytes = availableMemoryBytes;
        this.systemLowMemory = systemLowMemory;
        this.processors = processors;
        this.sdkInt = sdkInt;
        this.targetSdkVersion = targetSdkVersion;
        this.webViewMajor = webViewMajor;
    }
}
