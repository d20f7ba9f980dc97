/*
 * Wraps one private SharedPreferences file, user_defaults, in an in-memory map that is copied when
 * the object is built. Getters read only that map, so a value saved by another instance after this
 * one was made is not seen. Setters change only the map until save writes every entry back. String
 * getters return an empty string, or the given fallback, for an absent key, and the position
 * getter returns 0.
 */
package app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's saved settings. The constructor reads them, the setters change this copy and save()
 * writes them all at once.
 */
public class UserDefaults {
    private final SharedPreferences preferences;
    private final Map<String, Object> values;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences("user_defaults", Context.MODE_PRIVATE);
        // The copy lets setters change values without touching the preferences until save runs.
        values = new HashMap<>(preferences.getAll());
    }

    private String getString(String key, String fallback) {
        Object value = values.get(key);
        // toString lets a value stored under another type still read as text; for example an
        // Integer 3 reads as "3".
        return value == null ? fallback : value.toString();
    }

    private String getString(String key) {
        return getString(key, "");
    }

    public void save() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            // Booleans and Integers keep their type, and every other value is stored as a String.
            if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
            else editor.putString(entry.getKey(), value == null ? null : value.toString());
        }
        // commit writes synchronously and returns only after the file has been written.
        editor.commit();
    }

    public String getConfigURL() { return getString("configURL"); }
    public void setConfigURL(String value) { values.put("configURL", value); }
    public void setReseturl(String value) { values.put("reseturl", value); }
    public String getPushUrl() { return getString("pushUrl"); }
    public void setPushUrl(String value) { values.put("pushUrl", value); }
    /**
     * Only a stored Boolean true counts as logged in; an absent key gives false.
     */
    public boolean isLoggedIn() { return Boolean.TRUE.equals(values.get("loggedIn")); }
    public void setLoggedIn(boolean value) { values.put("loggedIn", value); }
    public String getUserName() { return getString("userName"); }
    public void setUserName(String value) { values.put("userName", value); }
    public void setPassword(String value) { values.put("password", value); }
    public String getUdid() { return getString("udid"); }
    public void setUdid(String value) { values.put("udid", value); }
    public String getServerList() { return getString("serverList"); }
    public void setServerList(String value) { values.put("serverList", value); }
    public void setServer(String value) { values.put("server", value); }
    public void setDuServer(String value) { values.put("duServer", value); }
    public String getRemainingDays() { return getString("remainingDays"); }
    public void setRemainingDays(String value) { values.put("remainingDays", value); }
    public void setValidity(String value) { values.put("validity", value); }
    public String getOneSignalID() { return getString("oneSignalID"); }
    public String getAnyConnectServer() { return getString("anyConnectServer"); }
    public void setAnyConnectServer(String value) { values.put("anyConnectServer", value); }
    public String getEncServer() { return getString("encServer", "127.0.0.1"); }
    public String getSni() { return getString("sni"); }

    public int getSelectedServerPosition() {
        Object value = values.get("selectedServerPosition");
        // Falls back to 0 when the key is absent or holds anything other than an Integer.
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setSelectedServerPosition(int value) { values.put("selectedServerPosition", value); }
}
