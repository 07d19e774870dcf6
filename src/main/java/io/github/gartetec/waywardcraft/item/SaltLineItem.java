/*
 * A salt pouch that lays a salt-line block on the server, either in the clicked block when that
 * block is replaceable or else against the clicked face. Placement goes through
 * BlockPermission.place, and each successful placement by a player costs one of 16 durability
 * points.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Lays salt lines; each one costs a point of durability. */
public class SaltLineItem extends Item {

    public SaltLineItem(Item.Properties properties) {
        super(properties.stacksTo(1).durability(16));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState existing = level.getBlockState(pos);
        Player player = context.getPlayer();

        // The client only reports success; the server decides placement and durability.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Replace the clicked block if it can be replaced, else place against the clicked face.
        BlockPos placeAt = existing.canBeReplaced() ? pos : pos.relative(context.getClickedFace());
        // The chosen spot must itself be replaceable, or nothing is laid and the result is FAIL.
        if (level.getBlockState(placeAt).canBeReplaced()) {
            // No other call here sets the block, so placement rests on BlockPermission.place; a
            // refusal spends no durability.
            if (!BlockPermission.place(level, placeAt, WaywardBlocks.SALT_LINE.get().defaultBlockState(), player)) {
                return InteractionResult.FAIL; // not allowed to build here
            }
            // A use with no player attached costs no durability.
            if (player != null) {
                ItemStack stack = context.getItemInHand();
                // With 16 durability a fresh pouch lays 16 lines before it breaks.
                stack.hurtAndBreak(1, player, EquipmentSlot.MAINHAND);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.FAIL;
    }
}
