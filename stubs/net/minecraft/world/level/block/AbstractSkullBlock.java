// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractSkullBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * getTicker stays null here for every head; Minecraft's version animates dragon and piglin heads
 * with a client-side ticker.
 */
public abstract class AbstractSkullBlock extends BaseEntityBlock {
    private final SkullBlock.Type type;

    public AbstractSkullBlock(SkullBlock.Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    protected abstract MapCodec<? extends AbstractSkullBlock> codec();

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SkullBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    public SkullBlock.Type getType() {
        return type;
    }
}
