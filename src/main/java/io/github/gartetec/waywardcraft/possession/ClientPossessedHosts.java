package io.github.gartetec.waywardcraft.possession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side soul type of each possessed host, fed by {@code PossessedHostSyncPayload}.
 */
public final class ClientPossessedHosts {
    private ClientPossessedHosts() {
    }

    /**
     * This map is only touched on the client thread.
     */
    private static final Map<UUID, String> MAP = new HashMap<>();

    public static void set(UUID hostUuid, String soulType) {
        if (hostUuid == null) return;
        // A null or empty soul type clears the host instead of storing it.
        if (soulType == null || soulType.isEmpty()) {
            MAP.remove(hostUuid);
        } else {
            MAP.put(hostUuid, soulType);
        }
    }

    /** The host's soul type, or empty if not known as possessed. */
    public static String get(UUID hostUuid) {
        // This never returns null. An unknown host or null UUID yields an empty string.
        return hostUuid == null ? "" : MAP.getOrDefault(hostUuid, "");
    }
}
