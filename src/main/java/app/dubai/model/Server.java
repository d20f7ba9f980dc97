/*
 * Gson-mapped record for one server entry, the element type of the ip_bundle list in
 * LoginResponse. Each field is read from the JSON key in its SerializedName.
 */
package app.dubai.model;

import com.google.gson.annotations.SerializedName;

public class Server {
    @SerializedName("ip")
    public String ip;

    @SerializedName("ipName")
    public String ipName;

    @SerializedName("priority")
    public String priority;

    @SerializedName("type")
    public int type;

    @SerializedName("connection_type")
    public int connectType;

    @SerializedName("network")
    public int network;

    @SerializedName("config")
    public String config;

    @SerializedName("ssl_ip")
    public String sslIP;

    @SerializedName("bundleName")
    public String bundleName;

    @SerializedName("typeTxt")
    public String typeTxt;

    @SerializedName("note")
    public  String note;

    /**
     * Has no SerializedName, so Gson matches it by field name; the adapter passes it to the
     * listener on row taps.
     */
    public boolean isConnected;

}
