package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import app.dubai.model.Constants;

import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** Starts the SSL tunnel from a local port to the server. */
public class SSLHelper {
    /**
     * Writes the tunnel's config, starts the executable with it and returns once the tunnel
     * listens on 127.0.0.1:localPort.
     */
    public static void runSSL(Context context, int localPort, String host, int port, String sni)
            throws IOException, InterruptedException {
        String config = Constants.DEF_CONFIG +
                "[vpn]\n" +
                "client = yes\n" +
                "accept = 127.0.0.1:" + localPort + "\n" +
                "connect = " + host + ":" + port + "\n" +
                (sni == null || sni.isEmpty() ? "" : "sni = " + sni + "\n");
        try (FileWriter writer = new FileWriter(Constants.HOME + Constants.CONFIG)) {
            writer.write(config);
        }
        // The process is started and left running; this method does not wait for it to exit.
        new ProcessBuilder(Constants.HOME + Constants.EXECUTABLE, Constants.HOME + Constants.CONFIG)
                .redirectErrorStream(true).start();
        // 50 tries, each a connect of up to 200 ms followed by a 100 ms sleep, give about 5 to 15
        // seconds before the IOException below.
        for (int attempt = 0; attempt < 50; attempt++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", localPort), 200);
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the tunnel does not listen on " + localPort);
    }
}
