// Stand-in for Minecraft's net.minecraft.world.entity.SpawnPlacementTypes: only what WaywardCraft uses.
package net.minecraft.world.entity;

public interface SpawnPlacementTypes {
    SpawnPlacementType NO_RESTRICTIONS = (level, pos, type) -> true;
    SpawnPlacementType ON_GROUND = (level, pos, type) ->
            !level.getBlockState(pos.below()).isAir() && level.getBlockState(pos).isAir() && level.getBlockState(pos.above()).isAir();
}
