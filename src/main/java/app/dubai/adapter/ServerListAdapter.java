/*
 * Binds a list of Server objects to RecyclerView rows and reports taps through a
 * ServerCheckedChangedListener. Each row is inflated from the servers layout and shows the
 * server's ipName. Each row has two touch targets that report different flag pairs: the connect
 * button reports (position, true, false), while a tap on the row reports the server's isConnected
 * value with isOnlyData set to true. setData swaps the backing list and redraws all rows.
 */
package app.dubai.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import app.dubai.model.Server;
import app.dubai.vpn.R;

import java.util.ArrayList;

/**
 * Adapter class to populate the server list
 */
public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {

    /**
     * Held by reference; getItemCount and onBindViewHolder read it directly, so it must not be
     * null.
     */
    private ArrayList<Server> data;
    private AppCompatActivity activity;
    private ServerCheckedChangedListener listener;

    public ServerListAdapter(AppCompatActivity activity, ArrayList<Server> data, ServerCheckedChangedListener listener) {
        this.data = data;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Server server = data.get(position);
        holder.tvServer.setText(server.ipName);
        // position is captured when the row is bound, so the listener receives the index the row
        // had at its last bind.
        holder.swConnect.setOnClickListener(v -> {
            if (listener != null)
                listener.onServerChanged(position, true, false);
        });
        holder.linearLayout.setOnClickListener(v -> {
            if (listener != null) {
                // The second argument mirrors the server's flag, e.g. a connected server at index
                // 2 reports (2, true, true), telling it apart from a button press at the same
                // index, which reports (2, true, false).
                listener.onServerChanged(position, server.isConnected, true);
            }
        });
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.servers, parent, false);
        return new ViewHolder(view);
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Field initialisers run after super(itemView) has set itemView, so each lookup searches
         * the inflated row.
         */
        TextView tvServer = itemView.findViewById(R.id.tv_server);
        AppCompatButton swConnect = itemView.findViewById(R.id.sw_connect);
        LinearLayout linearLayout = itemView.findViewById(R.id.linearLayout);

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setData(ArrayList<Server> data) {
        this.data = data;
        // Rebinds every visible row, so the click lambdas capture positions and servers from the
        // new list.
        notifyDataSetChanged();
    }


    public interface ServerCheckedChangedListener {
        void onServerChanged(int position, boolean isChecked, boolean isOnlyData);
    }
}
