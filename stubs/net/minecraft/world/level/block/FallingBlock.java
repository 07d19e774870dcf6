// Stand-in for Minecraft's net.minecraft.world.level.block.FallingBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends FallingBlock> codec();
}
