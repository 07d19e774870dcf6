// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what WaywardCraft uses.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import org.jetbrains.annotations.Nullable;

/** One tab-list entry: profile, game mode, skin (the default one for the profile) and display name. */
public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private PlayerSkin skin;
    @Nullable private Component tabListDisplayName;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
        // The skin stays the profile's default until setSkin is called. The game's own entry looks
        // up the profile's real skin and shows the default only until that skin loads.
        this.skin = DefaultPlayerSkin.get(profile);
    }

    public GameProfile getProfile() {
        return profile;
    }

    public GameType getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public PlayerSkin getSkin() {
        return skin;
    }

    public void setSkin(PlayerSkin skin) {
        this.skin = skin;
    }

    @Nullable
    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    public void setTabListDisplayName(@Nullable Component name) {
        this.tabListDisplayName = name;
    }
}
