package io.github.gartetec.waywardcraft.possession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client-side possession identity hints, fed by {@code PossessionIdentitySyncPayload}: the name and
 * UUID a possessor appears as. An empty name removes the entry.
 */
public final class ClientPossessionIdentity {
    private ClientPossessionIdentity() {
    }

    /**
     * The spoofed name and UUID for a possessor; {@link #NONE} when there is no override.
     */
    public record State(String spoofName, UUID spoofUuid) {

        /**
         * Both fields are null, so callers must treat a null name as no override.
         */
        public static final State NONE = new State(null, null);
    }

    private static final Map<UUID, State> MAP = new HashMap<>();

    public static void apply(UUID possessor, String spoofName, UUID spoofUuid) {
        if (possessor == null) return;
        // An empty name removes the entry even when a UUID is supplied.
        if (spoofName == null || spoofName.isEmpty()) {
            MAP.remove(possessor);
        } else {
            // spoofUuid is stored as given and may be null while a name is present.
            MAP.put(possessor, new State(spoofName, spoofUuid));
        }
    }

    public static State get(UUID playerId) {
        // This never returns null. A null id or unknown player yields NONE.
        return playerId == null ? State.NONE : MAP.getOrDefault(playerId, State.NONE);
    }
}
