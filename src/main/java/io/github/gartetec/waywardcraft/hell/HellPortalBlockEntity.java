/*
 * Block entity for the hellgate portal block, bound to the registered HELL_PORTAL block-entity
 * type and holding no data or behaviour of its own.
 */
package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity backing a hellgate portal block.
 */
public class HellPortalBlockEntity extends BlockEntity {
    public HellPortalBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.HELL_PORTAL.get(), pos, state);
    }
}
