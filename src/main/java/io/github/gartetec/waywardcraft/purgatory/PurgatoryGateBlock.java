/*
 * A gate block that lets a player leave Purgatory, either by using it with an empty hand or by
 * stepping on it. On the server, both routes call PurgatorySystem.leave. That call does nothing
 * outside Purgatory and refuses while the player's hold lasts. Otherwise it teleports the player
 * to their respawn point or to the overworld spawn.
 */
package io.github.gartetec.waywardcraft.purgatory;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

/** The way out of Purgatory: a monster whose hold has ended leaves by using it or stepping on it. */
public class PurgatoryGateBlock extends Block {
    public static final MapCodec<PurgatoryGateBlock> CODEC = simpleCodec(p -> new PurgatoryGateBlock());

    public PurgatoryGateBlock() {
        // A hardness of -1 makes the gate unbreakable in survival, and the huge blast resistance
        // keeps explosions from clearing it. With no loot table, it drops nothing.
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_GREEN)
                .strength(-1.0F, 3600000.0F)
                .noLootTable()
                .lightLevel(s -> 7)
                .sound(SoundType.STONE));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer sp) PurgatorySystem.leave(sp);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Sneaking lets a player stand on the gate without being sent out. A held player who walks
        // onto it gets the time-left message on the action bar again with each leave call.
        if (entity instanceof ServerPlayer sp && !sp.isShiftKeyDown()) PurgatorySystem.leave(sp);
        super.stepOn(level, pos, state, entity);
    }
}
