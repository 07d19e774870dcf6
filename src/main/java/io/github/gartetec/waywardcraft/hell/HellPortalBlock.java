package io.github.gartetec.waywardcraft.hell;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The pool of a hell gate, 12/16 deep. Stepping in carries an entity down into Hell, or, inside
 * Hell, back up; its surface is drawn by HellPortalRenderer.
 */
public class HellPortalBlock extends BaseEntityBlock implements Portal {
    public static final MapCodec<HellPortalBlock> CODEC = simpleCodec(p -> new HellPortalBlock());
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 12, 16);

    public HellPortalBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .noCollission()
                .noOcclusion()
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .lightLevel(s -> 11)
                .sound(SoundType.GLASS)
                .pushReaction(PushReaction.BLOCK));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HellPortalBlockEntity(pos, state);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    /** Down into Hell from anywhere else; back up from inside Hell. Null when there is no way. */
    @Nullable
    @Override
    public DimensionTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        return HellHelper.isHell(level)
                ? HellGates.returnTransition(level, entity, pos)
                : HellGates.descentTransition(level, entity, pos);
    }

    /** Where an arrival's feet go: the middle of the landing block's floor. */
    public static Vec3 feet(BlockPos pos) {
        return Vec3.atBottomCenterOf(pos);
    }

    /** After arriving: no fall damage from the trip, and a moment before any portal takes it again. */
    public static void settle(Entity entity) {
        entity.resetFallDistance();
        entity.setPortalCooldown();
    }

    /** A face of the pool shows only where its neighbour is neither pool nor solid. */
    public static boolean shouldRenderFace(Level level, BlockPos pos, Direction dir) {
        BlockPos next = pos.relative(dir);
        BlockState neighbour = level.getBlockState(next);
        return !(neighbour.getBlock() instanceof HellPortalBlock) && !neighbour.isSolidRender(level, next);
    }
}
