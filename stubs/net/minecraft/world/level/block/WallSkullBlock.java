// Stand-in for Minecraft's net.minecraft.world.level.block.WallSkullBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WallSkullBlock extends AbstractSkullBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WallSkullBlock(SkullBlock.Type type, Properties properties) {
        super(type, properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    public MapCodec<? extends WallSkullBlock> codec() {
        SkullBlock.Type t = getType();
        // Minecraft's codec reads the type and properties; this one decodes nothing and gives a
        // wall skull of this type with default properties.
        return MapCodec.unit(() -> new WallSkullBlock(t, Properties.of()));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Minecraft gives piglin heads wider boxes; this stub uses the same boxes for every type.
        return switch (state.getValue(FACING)) {
            case SOUTH -> Block.box(4.0, 4.0, 0.0, 12.0, 12.0, 8.0);
            case WEST -> Block.box(8.0, 4.0, 4.0, 16.0, 12.0, 12.0);
            case EAST -> Block.box(0.0, 4.0, 4.0, 8.0, 12.0, 12.0);
            default -> Block.box(4.0, 4.0, 8.0, 12.0, 12.0, 16.0);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
