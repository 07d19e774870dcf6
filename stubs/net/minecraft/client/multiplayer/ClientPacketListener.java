// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what WaywardCraft uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;

/** The client's connection: here only the tab list (player infos by UUID). */
public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> playerInfos = new LinkedHashMap<>();

    /** Adds (or returns) the entry for that profile, as a player-info update does. */
    public PlayerInfo addPlayer(GameProfile profile) {
        return playerInfos.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    public void addPlayer(PlayerInfo info) {
        playerInfos.put(info.getProfile().getId(), info);
    }

    public void removePlayer(UUID id) {
        playerInfos.remove(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.get(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(String name) {
        for (PlayerInfo p : playerInfos.values()) if (p.getProfile().getName().equals(name)) return p;
        return null;
    }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfos.values();
    }
}
