// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.DoorInteractGoal: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public abstract class DoorInteractGoal extends Goal {
    protected final Mob mob;
    protected BlockPos doorPos = BlockPos.ZERO;
    protected boolean hasDoor;

    public DoorInteractGoal(Mob mob) {
        this.mob = mob;
    }

    protected boolean isOpen() {
        BlockState state = mob.level().getBlockState(doorPos);
        return state.getBlock() instanceof DoorBlock && state.getValue(BlockStateProperties.OPEN);
    }

    protected void setOpen(boolean open) {
        BlockState state = mob.level().getBlockState(doorPos);
        if (state.getBlock() instanceof DoorBlock && state.getValue(BlockStateProperties.OPEN) != open) {
            mob.level().setBlock(doorPos, state.setValue(BlockStateProperties.OPEN, open), 10);
        }
    }

    @Override
    public boolean canUse() {
        // Minecraft also needs ground navigation and searches the current path for a nearby wooden
        // door; this stub takes any door in the block ahead.
        if (!mob.horizontalCollision) return false;
        BlockPos front = mob.blockPosition().relative(mob.getDirection());
        if (mob.level().getBlockState(front).getBlock() instanceof DoorBlock) {
            doorPos = front;
            hasDoor = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() { return false; }
}
