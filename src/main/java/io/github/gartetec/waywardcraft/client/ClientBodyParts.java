/*
 * Keeps the client's copy of each entity's body-part state, keyed by entity id, fed by server
 * payloads through set and read by the HUD. Health and rot are stored as one byte per part
 * ordinal, and the flags as bitmasks where bit n is the part whose ordinal is n. Fully intact
 * bodies are dropped from the map, so each query treats an absent id as whole: full health, no
 * rot, no flags, no tattoo and no grafts.
 */
package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.network.S2CBodyPartsPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/** Client mirror of per-entity body-part state. */
public final class ClientBodyParts {

    private ClientBodyParts() {}

    /**
     * The tattoo is stored as an ordinal, and a negative value means none.
     */
    private record Entry(byte[] health, int destroyed, int removed, int splinted,
                         int bandaged, int tattoo, java.util.Map<BodyPart, LimbSource> grafts, byte[] rot) {
    }
    private static final Map<Integer, Entry> BODIES = new ConcurrentHashMap<>();

    public static void set(S2CBodyPartsPayload payload) {
        // Grafts arrive as compounds keyed by part id; any that LimbSource.load returns as null
        // are dropped.
        var grafts = new java.util.EnumMap<BodyPart, LimbSource>(BodyPart.class);
        for (BodyPart part : BodyPart.values()) {
            if (payload.grafts().contains(part.id())) {
                LimbSource src = LimbSource.load(payload.grafts().getCompound(part.id()));
                if (src != null) grafts.put(part, src);
            }
        }
        // Whole means no flags, no tattoo, no grafts, every health byte at least 100 and every rot
        // byte zero.
        boolean whole = payload.destroyed() == 0 && payload.removed() == 0 && payload.splinted() == 0
                && payload.bandaged() == 0 && payload.tattoo() < 0 && grafts.isEmpty();
        for (byte b : payload.health()) if (b < 100) whole = false;
        for (byte b : payload.rot()) if (b != 0) whole = false;
        // Intact bodies are removed rather than stored, so lookups for them fall back to the
        // defaults.
        if (whole) {
            BODIES.remove(payload.entityId());
        } else {
            BODIES.put(payload.entityId(), new Entry(payload.health(), payload.destroyed(),
                    payload.removed(), payload.splinted(), payload.bandaged(), payload.tattoo(), grafts,
                    payload.rot()));
        }
        ClientLevel level = Minecraft.getInstance().level;
        Entity entity = level == null ? null : level.getEntity(payload.entityId());
        // Asks the entity to recompute its dimensions against the updated entry, if it is loaded
        // in the current level.
        if (entity != null) entity.refreshDimensions();
    }

    /** The tattooed part; null if none. */
    @Nullable
    public static BodyPart tattoo(int entityId) {
        Entry e = BODIES.get(entityId);
        return e == null ? null : BodyPart.byOrdinal(e.tattoo());
    }

    /** Health of a part in [0,1]; 1 when the entity is unknown/untracked. */
    public static float fraction(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        // A part ordinal past the end of the health array reads as full health.
        if (e == null || part.ordinal() >= e.health().length) return 1f;
        // The byte is clamped to 0..100 and then scaled, so 73 gives 0.73 and a negative byte
        // gives 0.
        return Math.max(0, Math.min(100, e.health()[part.ordinal()])) / 100f;
    }

    public static boolean destroyed(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        // Bit test by ordinal: a mask of 0b100 marks the part with ordinal 2.
        return e != null && (e.destroyed() & (1 << part.ordinal())) != 0;
    }

    /** Whether a part is actually removed from the body. */
    public static boolean removed(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        return e != null && (e.removed() & (1 << part.ordinal())) != 0;
    }

    /** Whether the body currently has any removed part. */
    public static boolean anyRemoved(int entityId) {
        Entry e = BODIES.get(entityId);
        return e != null && e.removed() != 0;
    }

    public static boolean splinted(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        return e != null && (e.splinted() & (1 << part.ordinal())) != 0;
    }

    public static boolean bandaged(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        return e != null && (e.bandaged() & (1 << part.ordinal())) != 0;
    }

    /** Rot of a part; 1 or more means fully rotten, 0 when untracked. */
    public static float rot(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        if (e == null || part.ordinal() >= e.rot().length) return 0f;
        // Read unsigned, so bytes up to 255 give up to 2.55, and anything 1 or above counts as
        // fully rotten.
        return (e.rot()[part.ordinal()] & 0xFF) / 100f;
    }

    /** Whether any part is rotting. */
    public static boolean anyRotting(int entityId) {
        Entry e = BODIES.get(entityId);
        if (e == null) return false;
        // Uses the same 5% threshold at which AimHud starts showing rot.
        for (byte b : e.rot()) if ((b & 0xFF) >= 5) return true;
        return false;
    }

    /** Whether either leg is removed. */
    public static boolean legless(int entityId) {
        return removed(entityId, BodyPart.RIGHT_LEG) || removed(entityId, BodyPart.LEFT_LEG);
    }

    /** The foreign limb grafted onto a part, or null. */
    @org.jetbrains.annotations.Nullable
    public static LimbSource graft(int entityId, BodyPart part) {
        Entry e = BODIES.get(entityId);
        return e == null ? null : e.grafts().get(part);
    }

    /** Every live graft, part by part (empty if none). */
    public static java.util.Map<BodyPart, LimbSource> grafts(int entityId) {
        Entry e = BODIES.get(entityId);
        // Callers receive the entry's own EnumMap, built in set.
        return e == null ? java.util.Collections.emptyMap() : e.grafts();
    }

    public static void clear() {
        // Called by AimHud on any tick with no player.
        BODIES.clear();
    }
}
