/*
 * Gives code outside PlayerList a generated getter for its private playerIo field. That field is
 * the PlayerDataStorage used to read and write saved player data.
 */
package io.github.gartetec.waywardcraft.mixin;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PlayerList.class)
public interface PlayerListAccessor {
    @Accessor("playerIo")
    PlayerDataStorage getPlayerIo();
}
