package io.github.gartetec.waywardcraft.block;

import io.github.gartetec.waywardcraft.flesh.FleshConversion;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A skull block entity that reports the registered remains type instead of vanilla's skull type.
 */
public class RemainsSkullBlockEntity extends SkullBlockEntity {

    public RemainsSkullBlockEntity(BlockPos pos, BlockState state) {
        // The vanilla skull constructor is used; getType below reports the remains type instead.
        super(pos, state);
    }

    /** Reports {@link WaywardBlockEntities#REMAINS} rather than the vanilla skull type. */
    @Override
    public BlockEntityType<?> getType() {
        // Reports the remains type so code looking up this block entity by type matches.
        return WaywardBlockEntities.REMAINS.get();
    }

    /**
     * Runs {@link FleshConversion#fromSkull} later, but only if this instance is still the
     * block entity at this position.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            FleshConversion.later(sl, () -> {
                // Runs later, so it is skipped if this block entity was removed or replaced
                // meanwhile.
                if (!isRemoved() && sl.getBlockEntity(worldPosition) == this)
                    FleshConversion.fromSkull(sl, worldPosition, getBlockState(), this);
            });
        }
    }
}
