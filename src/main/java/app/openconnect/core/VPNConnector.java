package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.dubai.service.OpenVpnService;

/**
 * Binds to OpenVpnService and hands its updates to onUpdate, with the byte totals and the change
 * since the previous update.
 */
public abstract class VPNConnector {
    public static class Stats {
        public final long txBytes, rxBytes;

        Stats(long txBytes, long rxBytes) {
            this.txBytes = txBytes;
            this.rxBytes = rxBytes;
        }
    }

    private final Context context;
    public OpenVpnService service;
    public Stats newStats = new Stats(0, 0);
    public Stats deltaStats = new Stats(0, 0);
    public boolean statsValid;
    private boolean haveStats;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (!(binder instanceof OpenVpnService.LocalBinder)) return;
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** Called by the service with its state change or its new byte totals. */
    public synchronized void update(OpenVpnService from, long txBytes, long rxBytes) {
        if (haveStats) {
            deltaStats = new Stats(txBytes - newStats.txBytes, rxBytes - newStats.rxBytes);
            statsValid = true;
        }
        newStats = new Stats(txBytes, rxBytes);
        haveStats = true;
        onUpdate(from);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        if (service != null) service.removeConnector(this);
        context.unbindService(connection);
        service = null;
    }

    /** The connector opens no dialog of its own, so there is none to close. */
    public void stopActiveDialog() {
    }
}
