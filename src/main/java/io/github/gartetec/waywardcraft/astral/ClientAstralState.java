/*
 * Keeps client-side flags per player UUID for projecting and revealed status, and a sniff deadline
 * measured in game time. The sets use concurrent backing, so they can be read and written from
 * different threads. The clear method resets every field to its empty state.
 */
package io.github.gartetec.waywardcraft.astral;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Client-side mirror of the projection / reveal / sniff flags. */
public final class ClientAstralState {
    private ClientAstralState() {}

    private static final Set<UUID> PROJECTING = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> REVEALED = ConcurrentHashMap.newKeySet();
    /**
     * Zero means not sniffing for any non-negative game time.
     */
    private static volatile long sniffUntil = 0L;
    /**
     * Holds a game time for each player UUID and is emptied by clear.
     */
    private static final Map<UUID, Long> IMMOBILIZED = new ConcurrentHashMap<>();

    public static void setProjecting(UUID player, boolean value) {
        if (value) PROJECTING.add(player); else PROJECTING.remove(player);
    }

    public static boolean isProjecting(UUID player) { return PROJECTING.contains(player); }

    public static void setRevealed(UUID player, boolean value) {
        if (value) REVEALED.add(player); else REVEALED.remove(player);
    }

    public static boolean isRevealed(UUID player) { return REVEALED.contains(player); }

    public static void setSniffUntil(long gameTime) { sniffUntil = gameTime; }

    /**
     * The check is strictly less than, so with sniffUntil at 100, time 99 is sniffing and time 100
     * is not.
     */
    public static boolean isSniffing(long gameTime) { return gameTime < sniffUntil; }

    public static void clear() {
        PROJECTING.clear(); REVEALED.clear(); IMMOBILIZED.clear(); sniffUntil = 0L;
    }
}
