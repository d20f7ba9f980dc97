/*
 * Gson target for the login reply: each private field is filled from the JSON key in its
 * SerializedName, and plain getters and setters expose them. The ip_bundle array becomes the list
 * of Server entries shown by ServerListAdapter. Expiry and validity values stay strings as sent,
 * while the response code and display flags are ints.
 */
package app.dubai.requestHandler;

import app.dubai.model.Server;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LoginResponse {
    @SerializedName("response_code")
    private int responseCode;

    @SerializedName("message")
    private String message;

    @SerializedName("server_ip")
    private String serverIp;

    @SerializedName("server_ip_du")
    private String serverIPDu;

    @SerializedName("expire_in_days")
    private String expireDays;

    @SerializedName("validity_date")
    private String validityDate;

    @SerializedName("show_banner")
    private int show_banner;

    @SerializedName("show_full_screen")
    private int showFullScreen;

    /**
     * Gson leaves this null when ip_bundle is absent, so getServers can return null;
     * ServerListAdapter calls size on its list and would fail on null.
     */
    @SerializedName("ip_bundle")
    private ArrayList<Server> servers;


    public String getExpireDays() {
        return expireDays;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Stays 0 when response_code is missing, since Gson leaves primitive fields at their default.
     */
    public int getResponseCode() {
        return responseCode;
    }

    public String getServerIPDu() {
        return serverIPDu;
    }

    public String getServerIp() {
        return serverIp;
    }

    public ArrayList<Server> getServers() {
        return servers;
    }

    public int getShowFullScreen() {
        return showFullScreen;
    }

    /**
     * Keeps the snake_case form of its field name.
     */
    public int getShow_banner() {
        return show_banner;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public void setExpireDays(String expireDays) {
        this.expireDays = expireDays;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setServerIPDu(String serverIPDu) {
        this.serverIPDu = serverIPDu;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public void setServers(ArrayList<Server> servers) {
        this.servers = servers;
    }

    public void setShowFullScreen(int showFullScreen) {
        this.showFullScreen = showFullScreen;
    }

    public void setShow_banner(int show_banner) {
        this.show_banner = show_banner;
    }

    public void setValidityDate(String validityDate) {
        this.validityDate = validityDate;
    }

    @Override
    public String toString() {
        // Server defines no toString, so each server in the list prints as its class name and hash
        // code.
        return "LoginResponse{" +
                "responseCode=" + responseCode +
                ", message='" + message + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverIPDu='" + serverIPDu + '\'' +
                ", expireDays='" + expireDays + '\'' +
                ", validityDate='" + validityDate + '\'' +
                ", show_banner=" + show_banner +
                ", showFullScreen=" + showFullScreen +
                ", servers=" + servers +
                '}';
    }
}
