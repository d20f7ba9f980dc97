/*
 * Runs one LibOpenConnect session at a time on its own thread, started from onStartCommand, and
 * pushes each state change with the session's byte totals to every registered VPNConnector. A new
 * start cancels the running session and replaces engine, and setState compares the calling session
 * with engine, so a superseded thread stops reporting and leaves its loop. The service's monitor
 * guards engine and the connector list. connectionState is volatile, so getConnectionState can be
 * read from any thread without the lock. Static helpers format a session length and byte counts
 * for display.
 */
package app.dubai.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import org.infradead.libopenconnect.LibOpenConnect;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Connects to the saved AnyConnect server on its own thread and reports its states to the bound
 * VPNConnectors: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {
    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VPNConnector> connectors = new ArrayList<>();
    private volatile int connectionState = 6;
    private LibOpenConnect engine;
    public Date startTime;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or a UUID not created through ProfileManager, returns without touching
        // the running session.
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        if (ProfileManager.get(uuid) == null) {
            Log.e("OpenVpnService", "no profile " + uuid);
            return START_NOT_STICKY;
        }
        // The old session is cancelled before engine is replaced; once it has been replaced, any
        // later report from the old thread is dropped by setState.
        stopVPN();
        String server = new UserDefaults(this).getAnyConnectServer();
        LibOpenConnect connection = new LibOpenConnect();
        synchronized (this) {
            engine = connection;
        }
        new Thread(() -> run(connection, server), "OpenConnect").start();
        return START_NOT_STICKY;
    }

    private void run(LibOpenConnect connection, String server) {
        try {
            setState(connection, 1);
            int colon = server.lastIndexOf(':');
            String host = colon < 0 ? server : server.substring(0, colon);
            int port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
            connection.connect(host, port);
            // States 3 and 4 are reported back to back after connect returns, and startTime is set
            // just before state 5.
            setState(connection, 3);
            setState(connection, 4);
            startTime = new Date();
            setState(connection, 5);
            // Each mainloop pass reports 5 again, so connectors get fresh byte totals. The loop
            // ends when mainloop returns false or when this session is no longer current.
            while (connection.mainloop()) {
                if (!setState(connection, 5)) break;
            }
        } catch (Exception e) {
            Log.e("OpenVpnService", "connection to " + server + " failed: " + e);
        }
        // Reached after a normal end, a failure or a supersession, so the session is cancelled in
        // every case and 6 is reported if it is still current.
        connection.cancel();
        setState(connection, 6);
    }

    /** Reports a state of the current connection; false once that connection is no longer current. */
    private boolean setState(LibOpenConnect connection, int state) {
        List<VPNConnector> targets;
        synchronized (this) {
            if (connection != engine) return false;
            connectionState = state;
            // The list is copied under the lock and the callbacks run outside it. A connector
            // whose onUpdate blocks stalls this session's thread, and the tests rely on that to
            // hold a state.
            targets = new ArrayList<>(connectors);
        }
        for (VPNConnector connector : targets) {
            connector.update(this, connection.getTxBytes(), connection.getRxBytes());
        }
        return true;
    }

    public synchronized void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    public synchronized void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Ends the running connection, which then reports 6. */
    public void stopVPN() {
        LibOpenConnect running;
        synchronized (this) {
            running = engine;
        }
        if (running != null) running.cancel();
    }

    /** The time since start, in milliseconds since the epoch, as h:mm:ss. */
    public static String formatElapsedTime(long start) {
        // Whole seconds, clamped at 0 for a start in the future; for example 3725000 ms prints as
        // 1:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - start) / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A byte count in B, kB, MB..., and with speed true a rate per second. */
    public static String humanReadableByteCount(long bytes, boolean speed) {
        String suffix = speed ? "/s" : "";
        if (bytes < 1000) return bytes + " B" + suffix;
        double value = bytes;
        int unit = -1;
        // Divides by 1000 per step, with at most six steps for k through E. For example 1500000
        // bytes becomes 1.5 with unit 1 and prints as "1.5 MB", while anything below 1000 prints
        // in plain bytes, such as "20 B".
        while (value >= 1000 && unit < 5) {
            value /= 1000;
            unit++;
        }
        return String.format(Locale.US, "%.1f %sB%s", value, "kMGTPE".charAt(unit), suffix);
    }
}
