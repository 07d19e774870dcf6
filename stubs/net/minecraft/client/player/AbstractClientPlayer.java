// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only what WaywardCraft uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;

/** A player as the client sees it; its game mode and skin come from its PlayerInfo (the connection's, if it has one). */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientLevel clientLevel;
    private final PlayerInfo playerInfo;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
        this.playerInfo = new PlayerInfo(profile);
    }

    /** The tab-list entry of this player from the client's connection, or its own when the connection has none. */
    public PlayerInfo getPlayerInfo() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.getConnection() != null) {
            PlayerInfo info = mc.getConnection().getPlayerInfo(getUUID());
            if (info != null) return info;
        }
        return playerInfo;
    }

    public PlayerSkin getSkin() {
        return getPlayerInfo().getSkin();
    }

    @Override
    public boolean isSpectator() {
        return getPlayerInfo().getGameMode() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return getPlayerInfo().getGameMode() == GameType.CREATIVE;
    }
}
