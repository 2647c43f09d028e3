/*
 * Carries one upstream response: status code, reason text, headers as {name, value} arrays in list
 * order, and the raw body bytes. The list and the array are stored as given.
 */
package unnamed;

import java.util.List;

/**
 * 一次上游响应，或一份缓存的资源（状态 200，只带 Content-Type）。
 */
public final class UpstreamResponse {
    /** 状态码 */
    public final int status;
    /** 状态说明 */
    public final String reason;
    /** 响应头，每项为 {名称, 值} */
    public final List<String[]> headers;
    /** 响应正文 */
    public final byte[] body;

    public UpstreamResponse(int status, String reason, List<String[]> headers, byte[] body) {
        this.status = status;
        this.reason = reason;
        this.headers = headers;
        this.body = body;
    }
}
