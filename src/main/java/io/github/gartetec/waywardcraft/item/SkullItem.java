/*
 * A skull limb item whose tooltip adds two optional lines after the limb tooltip: one when its
 * REMAINS component records someone, and one when its NOSELESS component is set.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A severed head. Its tooltip also tells whether it holds someone's remains and whether its nose is gone. */
public class SkullItem extends LimbItem {

    public SkullItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The limb tooltip comes first, and the skull-specific lines are appended after it.
        super.appendHoverText(stack, context, tooltip, flag);
        RemainsComponent death = stack.get(WaywardComponents.REMAINS.get());
        // A missing REMAINS component, or one that records no one, adds no line.
        if (death != null && death.isSomeone()) {
            tooltip.add(Component.translatable("item.waywardcraft.skull.remains").withStyle(ChatFormatting.DARK_PURPLE));
        }
        // Boolean.TRUE.equals treats an absent component the same as false.
        if (Boolean.TRUE.equals(stack.get(WaywardComponents.NOSELESS.get()))) {
            tooltip.add(Component.translatable("item.waywardcraft.skull.noseless").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
