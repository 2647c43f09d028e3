package unnamed;

/**
 * 应用运行时状态，读写时锁定本对象。
 */
public final class AppRuntime {
    /** 启动状态：0 未启动，2 WebView 启动成功，3 启动失败 */
    public int state;
}
