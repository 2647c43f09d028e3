package unnamed;

/**
 * 网关资源缓存的统计，在 memoryCache 的锁内读写。
 */
public final class CacheStats {
    /** 命中次数（内存或磁盘） */
    public long hits;
    /** 未命中次数 */
    public long misses;
    /** 内存缓存占用字节数，与 memoryCacheBytes 一致 */
    public long memoryBytes;
}
