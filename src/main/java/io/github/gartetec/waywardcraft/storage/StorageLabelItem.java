/*
 * An item limited to stacks of one that, on the server, checks the clicked block face exposes an
 * item handler via Worker.handlerAt, then passes the player and position to RelayControl.showRule;
 * its tooltip explains its use.
 */
package io.github.gartetec.waywardcraft.storage;

import io.github.gartetec.waywardcraft.construct.Worker;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Used on a container, shows the rule for what constructs may put into it.
 */
public class StorageLabelItem extends Item {

    public StorageLabelItem(Properties props) { super(props.stacksTo(1)); }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client, SUCCESS lets the hand swing, while the real work happens only on the
        // server.
        if (ctx.getLevel().isClientSide()) return InteractionResult.SUCCESS;
        // Non-server-player users, such as a missing player, pass the action on.
        if (!(ctx.getPlayer() instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        ServerLevel level = (ServerLevel) ctx.getLevel();
        if (Worker.handlerAt(level, ctx.getClickedPos(), ctx.getClickedFace()) == null) {
            // The true flag shows the message above the hotbar instead of in chat.
            sp.displayClientMessage(Component.literal("That isn't a container.").withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        RelayControl.showRule(sp, ctx.getClickedPos());
        // CONSUME marks the use handled after the rule is shown.
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Use on a container to set what constructs put in it.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Whitelist, blacklist, match what's there, or anything.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
