// Stand-in for Minecraft's net.minecraft.world.level.block.WebBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class WebBlock extends Block {
    public WebBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Scales motion directly; Minecraft's web calls makeStuckInBlock, which also clears fall
        // distance.
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(0.25, 0.05, 0.25));
    }
}
