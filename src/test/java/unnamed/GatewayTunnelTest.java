/*
 * Tests the gateway's WebSocket-to-TCP tunnel at /gateway/t/ws-tcp. A test socket stands in for
 * the page: open() sends a raw upgrade request, send() writes masked client frames and read()
 * reads the gateway's frames. A loopback echo server is the TCP target that the adapter's socket
 * section declares, and the ended latch tells a test when the gateway has closed its side. The
 * last test calls LocalGateway.writeFrame directly over a plain socket pair to check the three
 * length encodings.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GatewayTunnelTest {

    /** A loopback TCP echo; ended counts down when a client's stream ends. */
    final CountDownLatch ended = new CountDownLatch(1);

    /**
     * Accepts exactly one client and copies its input back until end of stream, then counts down
     * ended, also after an IOException; JUnit makes a new test instance per test, so each test
     * gets its own latch.
     */
    ServerSocket echo() throws IOException {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getInputStream().transferTo(client.getOutputStream());
            } catch (IOException ignored) {
            }
            ended.countDown();
        }).start();
        return server;
    }

    static LocalGateway gateway(int targetPort) throws Exception {
        return GatewayHarness.start(GatewayHarness.adapter("t", "http://127.0.0.1:1",
            new JSONObject().put("socket", new JSONObject().put("host", "127.0.0.1").put("port", targetPort))));
    }

    /** Sends the upgrade request and returns the status line. */
    static String open(Socket socket, String query) throws IOException {
        // A 5 s read timeout makes a missing reply fail the test instead of hanging it.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(("GET /gateway/t/ws-tcp" + query + " HTTP/1.1\r\nHost: t\r\nUpgrade: websocket\r\n"
            + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
            .getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder head = new StringBuilder();
        InputStream in = socket.getInputStream();
        // Reads one byte at a time up to the blank line, so no byte of a frame that follows the
        // headers is taken by a buffer.
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        return head.toString();
    }

    static void send(Socket socket, int opcode, byte[] payload) throws IOException {
        byte[] mask = {1, 2, 3, 4};
        OutputStream out = socket.getOutputStream();
        // 0x80 sets FIN, so every frame is a single unfragmented message.
        out.write(0x80 | opcode);
        if (payload.length < 126) {
            // 0x80 is the mask bit, which client frames must carry; lengths under 126 fit in the
            // same byte.
            out.write(0x80 | payload.length);
        } else {
            // 126 announces a 16-bit big-endian length, e.g. 300 bytes gives 0xFE, 0x01, 0x2C.
            out.write(new byte[]{(byte) (0x80 | 126), (byte) (payload.length >> 8), (byte) payload.length});
        }
        out.write(mask);
        for (int index = 0; index < payload.length; index++) {
            // Each byte is XORed with the fixed mask, cycling through its four bytes by index & 3.
            out.write(payload[index] ^ mask[index & 3]);
        }
    }

    /** Reads one unmasked server frame of up to 65535 bytes: {opcode, payload}. */
    static Object[] read(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        int opcode = in.readUnsignedByte() & 0x0F;
        int length = in.readUnsignedByte();
        // 126 means the real length follows as an unsigned 16-bit value.
        length = length == 126 ? in.readUnsignedShort() : length;
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new Object[]{opcode, payload};
    }

    @Test
    public void bytesComeBackAsOneBinaryFrame() throws Exception {
        try (ServerSocket target = echo(); Socket page = new Socket("127.0.0.1", gateway(target.getLocalPort()).port)) {
            assertTrue(open(page, "").startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
            // 300 bytes needs the 16-bit length form both ways, and the test expects the echo to
            // come back as one binary frame (opcode 2), not split.
            byte[] data = new byte[300];
            Arrays.fill(data, (byte) 'x');
            send(page, 2, data);
            Object[] frame = read(page);
            assertEquals(2, frame[0]);
            assertArrayEquals(data, (byte[]) frame[1]);
        }
    }

    @Test
    public void undeclaredTargetIsRefusedBeforeConnecting() throws Exception {
        try (ServerSocket declared = echo(); ServerSocket other = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             Socket page = new Socket("127.0.0.1", gateway(declared.getLocalPort()).port)) {
            // The query asks for a port other than the declared one, and the gateway must refuse
            // with 403.
            assertTrue(open(page, "?host=127.0.0.1&port=" + other.getLocalPort()).startsWith("HTTP/1.1 403"));
            // If nothing connects within 300 ms, accept times out, which is the expected path; any
            // accepted connection fails the test.
            other.setSoTimeout(300);
            try (Socket unexpected = other.accept()) {
                throw new AssertionError("the gateway connected to an undeclared target");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void closeFrameIsAnsweredAndClosesTheTcpSide() throws Exception {
        try (ServerSocket target = echo()) {
            LocalGateway gateway = gateway(target.getLocalPort());
            try (Socket page = new Socket("127.0.0.1", gateway.port)) {
                // This query names the declared target, so the upgrade is allowed.
                open(page, "?host=127.0.0.1&port=" + target.getLocalPort());
                // Opcode 8 is a close frame; its payload 3, -24 (0x03, 0xE8) is close code 1000.
                send(page, 8, new byte[]{3, -24});
                Object[] frame = read(page);
                assertEquals(8, frame[0]);
                assertArrayEquals(new byte[]{3, -24}, (byte[]) frame[1]);
                // The echo thread only counts down once its input ends, so this proves the gateway
                // closed its TCP connection after the close frame.
                assertTrue(ended.await(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    public void writeFrameUsesEachLengthForm() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
             Socket writer = new Socket("127.0.0.1", server.getLocalPort()); Socket reader = server.accept()) {
            // -126 is 0x82 (FIN and binary) with no mask bit. The lengths are 125 in place, 126 as
            // 126 plus 0x007E, and 65536 as 127 plus an 8-byte big-endian value.
            byte[][] heads = {{-126, 125}, {-126, 126, 0, 126}, {-126, 127, 0, 0, 0, 0, 0, 1, 0, 0}};
            int[] lengths = {125, 126, 65536};
            for (int index = 0; index < lengths.length; index++) {
                LocalGateway.writeFrame(writer, 2, new byte[lengths[index]]);
                byte[] head = new byte[heads[index].length];
                new DataInputStream(reader.getInputStream()).readFully(head);
                assertArrayEquals(heads[index], head);
                // Drains the payload so the next head is read from the start of the next frame.
                assertEquals(lengths[index], reader.getInputStream().readNBytes(lengths[index]).length);
            }
        }
    }
}
