// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what WaywardCraft uses.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /** Puts the block's default state at the placement spot and uses up one item. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = block.defaultBlockState();
        net.neoforged.neoforge.common.util.BlockSnapshot before = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        if (!level.setBlock(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // As the host's place(): the block is told who placed it and with what.
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, context.getItemInHand());
        // NeoForge's hook: EntityPlaceEvent; a cancelled placement is undone and keeps the item.
        if (!level.isClientSide() && net.neoforged.neoforge.event.EventHooks.onBlockPlace(player, before, context.getClickedFace())) {
            before.restore(11);
            return InteractionResult.FAIL;
        }
        context.getItemInHand().consume(1, player);
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
