// Stand-in for NeoForge's net.neoforged.neoforge.common.util.FakePlayerFactory: only what WaywardCraft uses.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;

/** Hands out one fake player per level and profile, made on first use. */
public final class FakePlayerFactory {
    private record FakePlayerKey(ServerLevel level, GameProfile username) {}

    private static final Map<FakePlayerKey, FakePlayer> FAKE_PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile username) {
        return FAKE_PLAYERS.computeIfAbsent(new FakePlayerKey(level, username), key -> new FakePlayer(key.level(), key.username()));
    }

    /** Forgets the fake players of a level that is being unloaded. */
    public static void unloadLevel(ServerLevel level) {
        FAKE_PLAYERS.keySet().removeIf(key -> key.level() == level);
    }
}
