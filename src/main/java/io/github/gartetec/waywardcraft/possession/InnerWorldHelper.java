/*
 * Moves players into and out of inner worlds. It asks InnerWorldDimensionService for the level,
 * places a 9x9 black concrete platform at a spawn point derived from the player's UUID, and then
 * teleports the player. After each move it records the player's inner-world state in
 * PossessionAPI.
 */
package io.github.gartetec.waywardcraft.possession;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public final class InnerWorldHelper {
    private InnerWorldHelper() {}

    public static boolean isInnerWorld(ServerLevel level) {
        return InnerWorldDimensions.isInnerWorld(level);
    }

    public static boolean isInnerWorld(Level level) {
        return level instanceof ServerLevel serverLevel && InnerWorldDimensions.isInnerWorld(serverLevel);
    }

    public static BlockPos spawnFor(ServerPlayer player) {
        // Scatter players in a 17x17 grid around origin at fixed Y=-63
        long seed = player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits();
        // The high half of the seed gives z and the whole seed gives x, each shifted to the range
        // -8 to 8. For example, a seed whose floorMod is 0 gives x = -8, which becomes block -24
        // after the spacing of 3.
        int x = Math.floorMod(seed, 17) - 8;
        int z = Math.floorMod(seed >>> 32, 17) - 8;
        return new BlockPos(x * 3, -63, z * 3);
    }

    public static boolean teleportToInnerWorld(ServerPlayer player) {
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(player.server, player.getUUID());
        if (inner == null) return false;
        BlockPos pos = spawnFor(player);
        ensurePlatform(inner, pos);
        player.teleportTo(inner, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, player.getYRot(), player.getXRot());
        PossessionAPI.get(player).setInInnerWorld(true);
        return true;
    }
	
	/**
	 * Sends the spirit into the owner's level, not its own. The spawn spot still comes from the
	 * spirit's UUID, so different spirits land on different spots.
	 */
	public static boolean teleportInto(ServerPlayer spirit, java.util.UUID ownerId) {
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(spirit.server, ownerId);
        if (inner == null) {
            return false;
        }
        BlockPos pos = spawnFor(spirit);
        ensurePlatform(inner, pos);
        spirit.teleportTo(inner, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, spirit.getYRot(), spirit.getXRot());
        PossessionAPI.get(spirit).setInInnerWorld(true);
        return true;
    }

	/**
	 * Always lands at the overworld shared spawn with rotation reset to 0, and clears the
	 * inner-world flag.
	 */
	public static boolean teleportOut(ServerPlayer player) {
        ServerLevel overworld = player.server.overworld();
        if (overworld == null) {
            return false;
        }
        BlockPos spawn = overworld.getSharedSpawnPos();
        player.teleportTo(overworld, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0, 0);
		PossessionAPI.get(player).setInInnerWorld(false);
        return true;
    } 
	

    /**
     * Lays the platform at the spawn Y, so callers place the player one block higher on top of it.
     * Flag 3 updates neighbours and sends the change to clients.
     */
    private static void ensurePlatform(ServerLevel inner, BlockPos pos) {
        for (int i = -4; i <= 4; i++) {
            for (int j = -4; j <= 4; j++) {
                inner.setBlock(pos.offset(i, 0, j), Blocks.BLACK_CONCRETE.defaultBlockState(), 3);
            }
        }
    }
}
