// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what WaywardCraft uses.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Keeps a player's game mode and carries out breaking and using; changing mode only sets
 * abilities, while the game also tells the client and the player list.
 */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    protected ServerLevel level;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
        this.level = player.serverLevel();
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        previousGameModeForPlayer = gameModeForPlayer;
        gameModeForPlayer = gameType;
        // GameType.updatePlayerAbilities: what the new mode allows.
        net.minecraft.world.entity.player.Abilities a = player.getAbilities();
        a.instabuild = gameType == GameType.CREATIVE;
        a.mayfly = a.invulnerable = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        if (gameType != GameType.CREATIVE) a.flying = gameType == GameType.SPECTATOR;
        a.mayBuild = !gameType.isBlockPlacingRestricted();
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;
    private long destroyStart;

    /**
     * A player's break action: START posts NeoForge's LeftClickBlock (cancelled: nothing is broken), then breaks at once
     * in creative or when one tick of mining is enough, else starts mining; STOP breaks the block being mined when
     * enough ticks have passed; ABORT stops mining.
     */
    public void handleBlockBreakAction(BlockPos pos, net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action action,
                                       net.minecraft.core.Direction face, int maxBuildHeight, int sequence) {
        // maxBuildHeight and sequence are ignored and reach is not checked, whereas the game
        // refuses blocks out of reach or at or above maxBuildHeight and acknowledges the sequence.
        switch (action) {
            case START_DESTROY_BLOCK -> {
                if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                        new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face)).isCanceled()) return;
                BlockState state = level.getBlockState(pos);
                if (isCreative() || (!state.isAir() && state.getDestroyProgress(player, level, pos) >= 1.0F)) {
                    destroyBlock(pos);
                } else if (!state.isAir()) {
                    isDestroyingBlock = true;
                    destroyPos = pos.immutable();
                    destroyStart = level.getGameTime();
                }
            }
            case STOP_DESTROY_BLOCK -> {
                if (!isDestroyingBlock || !pos.equals(destroyPos)) return;
                isDestroyingBlock = false;
                long ticks = level.getGameTime() - destroyStart + 1;
                if (level.getBlockState(pos).getDestroyProgress(player, level, pos) * ticks >= 0.7F) destroyBlock(pos);
            }
            case ABORT_DESTROY_BLOCK -> isDestroyingBlock = false;
        }
    }

    /** Breaks the block as this player would: the block gets its break hooks, drops only outside creative. */
    public boolean destroyBlock(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Adventure players can never break here; in the game a held tool whose can_break
        // predicate matches the block lets them.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        // NeoForge's hook: BreakEvent; a cancelled one keeps the block.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        // NeoForge's hook: the block removes itself (by default after playerWillDestroy); false keeps it.
        boolean gone = state.getBlock().onDestroyedByPlayer(state, level, pos, player, !isCreative(), level.getFluidState(pos));
        BlockState removed = state;
        if (isCreative()) return gone;
        // playerDestroy runs without the game's canHarvestBlock check, and the held tool takes no
        // wear.
        ItemStack used = player.getMainHandItem().copy();
        if (gone) {
            removed.getBlock().playerDestroy(level, player, pos, removed, blockEntity, used);
        }
        return gone;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // There is no item cooldown check, unlike the game, which passes while the item cools
        // down.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        // NeoForge's hook: RightClickItem, whose cancellation result stands for the use.
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem click = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand));
        if (click.isCanceled()) return click.getCancellationResult();
        int count = stack.getCount();
        InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
        ItemStack after = result.getObject();
        if (after == stack && after.getCount() == count && result.getResult() != InteractionResult.SUCCESS
                && result.getResult() != InteractionResult.CONSUME) {
            return result.getResult();
        }
        player.setItemInHand(hand, after);
        if (after.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
        return result.getResult();
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        // Spectators always pass here, while the game lets them open a block's menu; the event's
        // useBlock and useItem choices are not read.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        // NeoForge's hook: RightClickBlock, whose cancellation result stands for the use.
        net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock click = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (click.isCanceled()) return click.getCancellationResult();
        boolean skipBlock = player.isSecondaryUseActive()
                && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!skipBlock) {
            ItemInteractionResult itemResult = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (itemResult.consumesAction()) return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                if (blockResult.consumesAction()) return blockResult;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }
}
