/*
 * A block whose state holds an input, output or none role for each of its six faces. The block
 * creates an `EnderRelayBlockEntity` and ticks it on the server only. Placing the block by a
 * player records that player as owner. Removing it unregisters it from the owner's relay network.
 * Right-clicking either cycles the clicked face's role or opens the relay screen, and both paths
 * are gated by `mayOpen`.
 */
package io.github.gartetec.waywardcraft.storage;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The Ender Relay: each of its six sides can be set to none, input or output.
 *
 * Right-click = open the relay screen, shift-right-click = cycle the role of
 * the clicked side. Both only for players allowed to open the relay.
 */
public class EnderRelayBlock extends BaseEntityBlock {
    public static final MapCodec<EnderRelayBlock> CODEC = simpleCodec(EnderRelayBlock::new);

    /**
     * `next` cycles NONE → INPUT → OUTPUT and then wraps back to NONE.
     */
    public enum Side implements StringRepresentable {
        NONE, INPUT, OUTPUT;

        public Side next() {
            return values()[(ordinal() + 1) % values().length];
        }

        @Override
        public String getSerializedName() {
            // These lowercase names are the block-state values and also appear in the side-change
            // message.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * One property per face; `side` maps a `Direction` to its property.
     */
    public static final EnumProperty<Side> NORTH = EnumProperty.create("north", Side.class);
    public static final EnumProperty<Side> SOUTH = EnumProperty.create("south", Side.class);
    public static final EnumProperty<Side> EAST = EnumProperty.create("east", Side.class);
    public static final EnumProperty<Side> WEST = EnumProperty.create("west", Side.class);
    public static final EnumProperty<Side> UP = EnumProperty.create("up", Side.class);
    public static final EnumProperty<Side> DOWN = EnumProperty.create("down", Side.class);

    public EnderRelayBlock(Properties props) {
        super(props);
        // Starts every face as NONE, so a newly placed relay moves nothing until sides are set.
        var s = stateDefinition.any();
        for (var d : Direction.values()) {
            s = s.setValue(side(d), Side.NONE);
        }
        registerDefaultState(s);
    }

    public static EnumProperty<Side> side(Direction d) {
        return switch (d) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }


    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EnderRelayBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The client gets no ticker. `createTickerHelper` supplies one only when the block entity
        // type is `ENDER_RELAY`.
        return level.isClientSide() ? null : createTickerHelper(type, WaywardBlockEntities.ENDER_RELAY.get(),
                (lvl, pos, st, be) -> EnderRelayBlockEntity.serverTick(lvl, pos, st, be));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer becomes owner. A relay placed by anything else has no owner, and
        // `onRemove` then skips the network cleanup.
        if (!level.isClientSide() && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof EnderRelayBlockEntity relay) {
            relay.setOwner(player.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block check keeps pure state changes, such as cycling a side through `setBlock`,
        // from unregistering the relay.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel server
                && level.getBlockEntity(pos) instanceof EnderRelayBlockEntity relay && relay.owner() != null) {
            RelayNetworks.get(server.getServer()).of(relay.owner()).removeRelay(level, pos);
        }
        // Runs after the cleanup because the parent removal discards the block entity that the
        // cleanup reads the owner from.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client this only reports success; all checks and changes happen on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof EnderRelayBlockEntity relay && player instanceof ServerPlayer sp) {
            // Checked before the shift branch, so cycling a side needs the same permission as
            // opening the screen.
            if (!relay.mayOpen(sp)) {
                sp.displayClientMessage(Component.literal("This relay isn't yours to open.")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            if (player.isShiftKeyDown()) {
                // The face that was clicked is the one whose role cycles.
                var d = hit.getDirection();
                var part = side(d);
                var next = state.getValue(part).next();
                level.setBlock(pos, state.setValue(part, next), Block.UPDATE_ALL);
                // Shown on the action bar, coloured aqua for input, gold for output and gray for
                // none.
                sp.displayClientMessage(Component.literal("The " + d.getName() + " side: " + next.getSerializedName())
                        .withStyle(next == Side.INPUT ? ChatFormatting.AQUA : next == Side.OUTPUT ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
                return InteractionResult.CONSUME;
            }
            RelayControl.open(sp, relay);
            return InteractionResult.CONSUME;
        }
        // Reached when the block entity is missing or the player is not a server player.
        return InteractionResult.PASS;
    }
}
