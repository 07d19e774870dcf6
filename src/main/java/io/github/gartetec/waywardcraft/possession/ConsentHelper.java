package io.github.gartetec.waywardcraft.possession;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks consent for angel possession.
 *
 * Stores the angel's UUID + the game tick on which consent was granted, with a 20-second window
 * (400 ticks).
 */
public final class ConsentHelper {
    private static final String KEY = "waywardcraft:consent";
    /**
     * At 20 ticks per second this is 400 ticks. Consent granted at tick 1000 is valid through tick
     * 1399.
     */
    private static final long WINDOW_TICKS = 400L;

    private ConsentHelper() {
    }

    /**
     * Records consent: {@code angel} may possess {@code giver} for the next 20 seconds.
     */
    public static void grantConsent(ServerPlayer giver, ServerPlayer angel) {
        // getCompound returns a new empty tag when the key is missing, so it must be put back
        // below for the write to persist.
        CompoundTag tag = giver.getPersistentData().getCompound(KEY);
        // There is one entry per angel UUID, and granting again restarts that angel's window.
        tag.putLong(angel.getUUID().toString(), giver.level().getGameTime());
        giver.getPersistentData().put(KEY, tag);
    }

    /**
     * Returns true if {@code giver} recently granted {@code angel} possession consent.
     */
    public static boolean hasConsent(ServerPlayer giver, ServerPlayer angel) {
        CompoundTag tag = giver.getPersistentData().getCompound(KEY);
        long ts = tag.getLong(angel.getUUID().toString());
        // getLong returns 0 for a missing angel, and 0 is read as no consent.
        return ts > 0 && (giver.level().getGameTime() - ts) < WINDOW_TICKS;
    }

    /**
     * Revokes any existing consent and cures any active possession.
     */
    public static void revokeConsent(ServerPlayer giver) {
        // This removes consent for every angel at once.
        giver.getPersistentData().remove(KEY);
        // Also cure any active possession
        PossessionAPI.curePossession(giver);
    }
}
