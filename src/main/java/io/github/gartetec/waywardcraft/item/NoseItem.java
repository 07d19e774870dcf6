/*
 * A villager nose item whose display name uses the source name stored in its limb component, and
 * which falls back to the plain item name otherwise.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.combat.LimbComponent;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A villager's nose. Its name carries who it came off, when known. */
public class NoseItem extends Item {

    public NoseItem(Item.Properties properties) {
        super(properties.stacksTo(16));
    }

    @Override
    public Component getName(ItemStack stack) {
        LimbComponent c = LimbItem.limb(stack);
        // The named form is used only when there is a limb component and its source name is
        // non-empty.
        if (c != null && !c.source().name().isEmpty()) {
            return Component.translatable("item.waywardcraft.villager_nose.of", c.source().name());
        }
        return super.getName(stack);
    }
}
