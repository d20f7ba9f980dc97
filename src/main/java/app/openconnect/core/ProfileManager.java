/*
 * Keeps VPN profiles in a process-wide map keyed by UUID string that keeps insertion order, so
 * OpenVpnService can look up the UUID it receives. Every access is synchronized on the class.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The stored VPN profiles, by UUID, in the order they were created. */
public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static synchronized VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    /**
     * A null or unknown UUID gives null.
     */
    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
