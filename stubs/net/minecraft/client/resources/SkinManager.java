// Stand-in for Minecraft's net.minecraft.client.resources.SkinManager: only what WaywardCraft uses.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;

/** No skin server: every profile gets its default skin. */
public class SkinManager {
    public PlayerSkin getInsecureSkin(GameProfile profile) {
        return DefaultPlayerSkin.get(profile);
    }
}
