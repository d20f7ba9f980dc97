package app.openconnect;

import java.util.UUID;

/** A stored VPN profile: the server name it was created with, under its own UUID. */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    public final String name;

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
