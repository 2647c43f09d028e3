package unnamed;

import java.net.Socket;

/**
 * 一次可取消的上游传输：取消即关闭它的套接字。
 */
public final class Cancellable {
    /** 传输使用的套接字 */
    public final Socket socket;

    public Cancellable(Socket socket) {
        this.socket = socket;
    }

    public final void cancel() {
        LocalGateway.closeQuietly(socket);
    }
}
