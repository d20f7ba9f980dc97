/*
 * Shows the servers parsed from stored JSON, connects to the one the user picks through an
 * OpenConnect profile, and mirrors the connection state in the screen. For servers with connection
 * type 2, it first opens a local SSL tunnel on a random local port and points the stored server
 * address at that port. A VPNConnector is built in onResume and unbound in onPause, and its
 * updates drive updateStats and updateOpenConnectUI on the UI thread. State is shared through the
 * static Application.isConnected flags and through UserDefaults, which holds the selected
 * position, the server address and the login flag.
 */
package app.dubai.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dubai.Application;
import app.dubai.adapter.ServerListAdapter;
import app.dubai.model.OurUtility;
import app.dubai.model.Server;
import app.dubai.service.OpenVpnService;
import app.dubai.vpn.R;
import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.utils.UserDefaults;

import com.rbuild.mushroom.injector.phcyber.ssl.SSLHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server list adapter reports a picked row back through onServerChanged, which restarts the
 * connection on that server.
 */
public class DemoActivity extends AppCompatActivity implements ServerListAdapter.ServerCheckedChangedListener {


    /**
     * Built again on every onResume, so onPause and updateStats assume onResume has run first.
     */
    VPNConnector mConn;
    private ProgressBar progressBar;
    private TextView tvStatus, tvProgress;
    private LinearLayout disconnectedView, connectingView, connectedView;
    private TextView tvUpSpeed, tvUpVolume, tvDownSpeed, tvDownVolume, tvServerName, tvSessionTime;
    /**
     * The same list instance is handed to the adapter in onCreate, so a row position, the saved
     * selected position and an index here all refer to the same server.
     */
    private ArrayList<Server> allServers = new ArrayList<>();

    /**
     * Binding a ServerSocket succeeds only if nothing else holds the port, and closing it at once
     * releases the port for the tunnel. Any IOException counts as busy.
     */
    private boolean isLocalPortFree(int port) {
        try {
            new ServerSocket(port).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void setStatusText(String text) {
        try{
            tvStatus.setText(text);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Keeps exactly one of the three panels visible, and the match ignores case. Any other string,
     * including "Disconnected", shows the disconnected panel. A null state throws inside the try
     * and leaves the panels unchanged.
     */
    private void setView(String VpnState) {
        try {
            if (VpnState.equalsIgnoreCase("Connecting")) {
                disconnectedView.setVisibility(View.GONE);
                connectedView.setVisibility(View.GONE);
                connectingView.setVisibility(View.VISIBLE);
            } else if (VpnState.equalsIgnoreCase("Connected")) {
                connectingView.setVisibility(View.GONE);
                disconnectedView.setVisibility(View.GONE);
                connectedView.setVisibility(View.VISIBLE);
            } else {
                connectingView.setVisibility(View.GONE);
                connectedView.setVisibility(View.GONE);
                disconnectedView.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showDisconnectAlert(){
        final Dialog dialog=new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.confirm_dialog_layout);
        AppCompatButton yesBtn=dialog.findViewById(R.id.yes_btn);
        AppCompatButton noBtn=dialog.findViewById(R.id.no_btn);
        // The logged-in flag is cleared and saved before the VPN stops, so the login screen opened
        // next sees the user as logged out.
        yesBtn.setOnClickListener(view -> {
            UserDefaults userData=new UserDefaults(getApplicationContext());
            userData.setLoggedIn(false);
            userData.save();
            stopConnection();
            dialog.dismiss();
            openLoginScreen();
        });
        noBtn.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
    }

    private void startOpenConnectVPN(VpnProfile vp) {
        Intent intent = new Intent(DemoActivity.this, GrantPermissionsActivity.class);
        // The profile is passed only by its UUID string, under a key made from the package name
        // plus ".UUID".
        intent.putExtra(getPackageName() + ".UUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * The service argument is ignored, and the state is read from mConn.service. States are mapped
     * to progress as follows: 1 shows 25%, 3 shows 50%, 4 shows 75%, 5 shows 100% and connected,
     * and 6 shows disconnected and clears both flags. Any other value, such as 0 or 2, leaves the
     * screen as it was.
     */
    final void updateOpenConnectUI(OpenVpnService service) {
        if (mConn == null || mConn.service == null)
            return;

        switch (mConn.service.getConnectionState()) {
            case 6:
                Log.e("OC : ","Disconnected");
                Application.isConnected = false;
                Application.isConnectAttempted=false;
                try{
                    setView("Disconnected");
                    setStatusText(getString(R.string.disconnected));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 5:
                Log.e("OC : ","Connected");
                try {
                    // Redraws only on the first update that reports state 5, because isConnected
                    // is set true just after. Later updates in the same state leave the screen
                    // untouched.
                    if (!Application.isConnected) {
                        setView("Connected");
                        progressBar.setProgress(100);
                        tvProgress.setText("100%");
                        setStatusText(getString(R.string.connected));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Set outside the try, so the flag still changes even if drawing the view fails.
                Application.isConnected = true;

                break;
            case 4:
                Application.isConnected = false;
                try{
                    setView("Connecting");
                    progressBar.setProgress(75);
                    tvProgress.setText("75%");
                    setStatusText(getString(R.string.connecting));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 3:
                Application.isConnected = false;
                try{
                    setView("Connecting");
                    progressBar.setProgress(50);
                    tvProgress.setText("50%");
                    setStatusText(getString(R.string.authenticated));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 1:
                Application.isConnected=false;
                try{
                    setView("Connecting");
                    progressBar.setProgress(25);
                    tvProgress.setText("25%");
                    setStatusText(getString(R.string.authenticating));
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
        }

    }

    /**
     * Also replaces allServers as a side effect. Each field is required: a missing key or
     * malformed JSON is caught and yields a new empty list, dropping servers already parsed.
     */
    ArrayList<Server> parseServerList(String parseText) {
        allServers = new ArrayList<>();
        try {
            JSONArray jArray = new JSONArray(parseText);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                if(json_data!=null) {
                    String ip = json_data.getString("ip");
                    String bundleName = json_data.getString("bundleName");
                    String ipName = json_data.getString("ipName");
                    String note = json_data.getString("note");
                    String typeTxt = json_data.getString("typeTxt");
                    String priority = json_data.getString("priority");
                    String config = json_data.getString("config");

                    int type = json_data.getInt("type");
                    int network = json_data.getInt("network");
                    int connectionType=json_data.getInt("connection_type");
                    String sslIP=json_data.getString("ssl_ip");
                    Server server = new Server();
                    server.ip = ip;
                    server.bundleName = bundleName;
                    server.ipName = ipName;
                    server.note = note;
                    server.typeTxt = typeTxt;
                    server.priority = priority;
                    server.type = type;
                    server.config = config;
                    server.network = network;
                    server.connectType=connectionType;
                    server.sslIP=sslIP;

                    // Networks 0 and 1 only list servers reached through the SSL tunnel
                    if (network == 0 || network == 1) {
                        if(connectionType==2) {
                            allServers.add(server);
                        }
                    } else {
                        allServers.add(server);
                    }
                }
            }

            return allServers;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    void connectToServer(Server server){
        UserDefaults userData = new UserDefaults(getApplicationContext());
        // Saved first as the direct address; the SSL branch overwrites it below with the local
        // tunnel address.
        userData.setAnyConnectServer(server.ip);
        userData.save();

        VpnProfile vp;

        // Only one profile is ever used: the first one stored, or a newly created one when none
        // exist.
        if (ProfileManager.getProfiles().size() > 0) {
            vp = ProfileManager.getProfiles().iterator().next();
        } else {
            vp = ProfileManager.create("1.1.1.1");
        }
        if(server.connectType==2){
            try {
                Log.e("---", "--expected--");
                int localPort = nextFreePort();
                // ssl_ip must be "host:port". Example: "h:443" gives host h and port 443. A value
                // without a colon or with a non-numeric port throws, is caught below, and the
                // connection is stopped.
                SSLHelper.runSSL(this, localPort, server.sslIP.split(":")[0], Integer.valueOf(server.sslIP.split(":")[1]), userData.getSni());
                // The VPN is pointed at the local end of the tunnel. Example: with local port
                // 12345 the stored server becomes the encrypted-server value followed by ":12345".
                userData.setAnyConnectServer(userData.getEncServer() + ":" + localPort);
                userData.save();
                startOpenConnectVPN(vp);
            } catch (Exception e) {
                e.printStackTrace();
                stopConnection();
            }
        }else{
            startOpenConnectVPN(vp);
        }
    }

    /**
     * Runs only while connected with valid stats. The speed fields come from deltaStats and the
     * volume fields from the cumulative newStats. The server name is looked up by the saved
     * position, and an index outside allServers is caught after the other fields are already set.
     */
    void updateStats(OpenVpnService service) {
        if (!Application.isConnected)
            return;
        if (!mConn.statsValid) {
            return;
        }
        try {
            UserDefaults userData = new UserDefaults(getApplicationContext());
            tvSessionTime.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
            tvUpSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes,true));
            tvUpVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes,false));
            tvDownSpeed.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes,true));
            tvDownVolume.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes,false));
            tvServerName.setText(allServers.get(userData.getSelectedServerPosition()).ipName);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so that views inflated by this activity go through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Does not reset the Application flags itself; they are cleared when state 6 reaches
     * updateOpenConnectUI. OurUtility.stop runs even when no service is bound.
     */
    void stopConnection(){
        try{
            if (mConn!=null && mConn.service!=null) {
                mConn.service.stopVPN();
            }
            OurUtility.stop();
            setView("Disconnected");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    void openLoginScreen() {
        Intent intent = new Intent(DemoActivity.this,LoginActivity.class);
        startActivity(intent);
        // Finishing means Back from the login screen does not return here, and the transition is
        // set after the start and finish calls.
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }
    /**
     * A layout click handler, hence the public View parameter. It only stops the connection.
     */
    public void cancelConnection(View view){
        try{
            stopConnection();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void disconnectVPN(View view){
        try {
            stopConnection();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void logOut(View view){
      showDisconnectAlert();
    }

    /**
     * nextInt(1000) + 11999 picks from 11999 to 12998 inclusive, and a new port is drawn until
     * isLocalPortFree accepts one.
     */
    public int nextFreePort() {
        Random random = new Random();
        int localPort = random.nextInt(1000) + 11999;

        while (!isLocalPortFree(localPort)) {
            localPort = random.nextInt(1000) + 11999;
        }

        return localPort;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_demo);
        tvStatus = findViewById(R.id.tv_status);
        tvServerName = findViewById(R.id.tv_server_name);
        tvSessionTime = findViewById(R.id.tv_session_time);
        tvDownSpeed = findViewById(R.id.tv_download_speed);
        tvDownVolume = findViewById(R.id.tv_download_volume);
        tvUpSpeed = findViewById(R.id.tv_upload_speed);
        tvUpVolume = findViewById(R.id.tv_upload_volume);

        disconnectedView = findViewById(R.id.ll_disconnected);
        connectingView = findViewById(R.id.ll_connecting);
        connectedView = findViewById(R.id.ll_connected);
        progressBar = findViewById(R.id.progress_circular);
        tvProgress = findViewById(R.id.tv_progress);
        RecyclerView recyclerView = findViewById(R.id.recycle_view);

        UserDefaults userData = new UserDefaults(getApplicationContext());
        // Parsed before the adapter is created so that the adapter and allServers share one list.
        allServers = parseServerList(userData.getServerList());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(true);
        recyclerView.setAdapter(new ServerListAdapter(this, allServers, this));
        TextView tvExpiry=findViewById(R.id.tv_expiry);
        tvExpiry.setText(userData.getRemainingDays()+" Days");

        OurUtility.checkAndExtract(this);
    }

    @Override
    protected void onPause() {
        // Closing the dialog and unbinding stops updates reaching a paused screen. onResume builds
        // a fresh connector.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // Runs the work on the UI thread, since the views are changed here. Stats run
                // before the state update, so on the first update with state 5 isConnected is
                // still false and stats start from the next update.
                runOnUiThread(() -> {
                    // 5 is the connected state
                    if(mConn.service.getConnectionState()==5) {
                        DemoActivity.this.updateStats(service);
                    }
                    DemoActivity.this.updateOpenConnectUI(service);

                });
            }
        };
    }

    public void showInfo(View view){


    }

    @Override
    public void onServerChanged(int pos, boolean isChecked, boolean fromUser) {
        // Runs for every call, whatever isChecked and fromUser say: the current connection stops
        // first, then the new position is saved so updateStats shows the right name, and then the
        // new server is connected.
        try{
            stopConnection();
            setView("Connecting");
            UserDefaults userData = new UserDefaults(getApplicationContext());
            userData.setSelectedServerPosition(pos);
            userData.save();

            connectToServer(allServers.get(pos));
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
