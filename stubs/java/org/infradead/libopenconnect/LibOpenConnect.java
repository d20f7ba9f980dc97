// Stand-in for the native OpenConnect library and its tun device, which can't be had here. It
// opens a TCP connection to the server, sends a small keepalive each second until cancelled and
// counts the bytes sent and received. It does no AnyConnect protocol and routes no traffic.
package org.infradead.libopenconnect;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class LibOpenConnect {
    private static final byte[] KEEPALIVE = "KEEPALIVE\n".getBytes(StandardCharsets.US_ASCII);

    private final Socket socket = new Socket();
    private volatile boolean cancelled;
    private volatile long txBytes, rxBytes;

    /** Connects to host:port; throws when the server can't be reached. */
    public void connect(String host, int port) throws IOException {
        socket.connect(new InetSocketAddress(host, port), 10000);
        socket.setSoTimeout(200);
    }

    /**
     * One round: waits a second, sends a keepalive and reads what has come back. Returns false
     * once cancelled or when the connection has ended.
     */
    public boolean mainloop() {
        try {
            Thread.sleep(1000);
            if (cancelled) return false;
            socket.getOutputStream().write(KEEPALIVE);
            txBytes += KEEPALIVE.length;
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            do {
                int read;
                try {
                    read = in.read(buffer);
                } catch (SocketTimeoutException e) {
                    break;
                }
                if (read < 0) return false;
                rxBytes += read;
            } while (in.available() > 0);
            return !cancelled;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    public void cancel() {
        cancelled = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public long getTxBytes() {
        return txBytes;
    }

    public long getRxBytes() {
        return rxBytes;
    }
}
