/*
 * Remains carried as an item: the stack holds a list of flesh parts, a death record and
 * belongings, all read through FleshItems. body() turns the parts into a RemainsBody, and useOn
 * hands block placement to FleshPlacement. The tooltip names whoever the torso came from, counts
 * unfilled body slots, flags a missing head and counts belongings.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.flesh.FleshPlacement;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Someone's remains, carried as an arrangement of flesh parts plus their belongings. Using it on a block places the
 * remains in the world.
 */
public class RemainsItem extends Item {

    public RemainsItem(Item.Properties properties) {
        super(properties.stacksTo(1));
    }

    /** The death record these remains carry, or {@link RemainsComponent#EMPTY} when there is none. */
    public static RemainsComponent component(ItemStack stack) {
        RemainsComponent c = FleshItems.deathOf(stack);
        // Null becomes EMPTY, so callers never need a null check.
        return c == null ? RemainsComponent.EMPTY : c;
    }

    /** The remains' body, built from the stack's arranged flesh parts. */
    public static RemainsBody body(ItemStack stack) {
        return FleshItems.bodyOf(FleshItems.arrangement(stack));
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return FleshPlacement.placeRemains(ctx);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        java.util.List<FleshPart> parts = FleshItems.arrangement(stack);

        String name = "";
        // Only a torso part gives the name; if several torsos are present, the last one in the
        // list wins.
        for (FleshPart p : parts) {
            if (p.part() == BodyPart.TORSO) {
                name = p.source().name();
            }
        }
        if (!name.isEmpty()) {
            tooltip.add(Component.literal(name).withStyle(ChatFormatting.GRAY));
        }

        // Count the body slots no part fills.
        RemainsBody body = FleshItems.bodyOf(parts);
        int missing = 0;
        // Each slot in RemainsBody.SLOTS that the built body lacks adds one to the count.
        for (BodyPart part : RemainsBody.SLOTS) {
            if (!body.has(part)) {
                missing++;
            }
        }
        // An empty arrangement skips the missing count. For example, one missing slot uses the
        // singular key, and three missing slots use the plural key with 3 as its argument.
        if (!parts.isEmpty() && missing > 0) {
            tooltip.add(Component.translatable(missing == 1
                    ? "item.waywardcraft.remains.missing_one"
                    : "item.waywardcraft.remains.missing", missing).withStyle(ChatFormatting.DARK_GRAY));
        }
        // This check runs even when the arrangement is empty.
        if (!body.has(BodyPart.HEAD)) {
            tooltip.add(Component.translatable("item.waywardcraft.remains.headless").withStyle(ChatFormatting.DARK_GRAY));
        }
        // Only the number of belongings is shown, not what they are.
        int carried = FleshItems.belongings(stack).size();
        if (carried > 0) {
            tooltip.add(Component.translatable("item.waywardcraft.remains.carrying", carried).withStyle(ChatFormatting.GRAY));
        }
    }
}
