/*
 * Wall-mounted skeleton skull that uses a RemainsSkullBlockEntity instead of vanilla's skull
 * entity, so wall-placed remains report the remains block entity type and run the same deferred
 * flesh conversion on load as the standing form. The codec rebuilds the block from its properties
 * alone.
 */
package io.github.gartetec.waywardcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Wall form of {@link RemainsBlock}: a skeleton wall skull backed by a {@link RemainsSkullBlockEntity}.
 */
public class RemainsWallSkullBlock extends WallSkullBlock {

    public static final MapCodec<RemainsWallSkullBlock> CODEC = simpleCodec(RemainsWallSkullBlock::new);

    public RemainsWallSkullBlock(BlockBehaviour.Properties properties) {
        super(SkullBlock.Types.SKELETON, properties);
    }

    @Override
    public MapCodec<? extends RemainsWallSkullBlock> codec() {
        return CODEC;
    }

    /** See RemainsBlock#newBlockEntity. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // This custom entity is what makes getType report the remains type and schedules
        // FleshConversion.fromSkull on load.
        return new RemainsSkullBlockEntity(pos, state);
    }
}
