package io.github.gartetec.waywardcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Items whose only enchantment is the Curse of Haunting get no enchantment glint,
 * so the curse isn't given away by how the item looks.
 */
@Mixin(ItemStack.class)
public abstract class ItemStackHauntedGlintMixin {

    @ModifyReturnValue(method = "hasFoil", at = @At("RETURN"))
    private boolean waywardcraft$hauntedDoesntShine(boolean foil) {
        // If vanilla shows no glint, there is nothing to hide.
        if (!foil) return false;

        ItemStack self = (ItemStack)(Object)this;
        if (self.has(DataComponents.ENCHANTMENT_GLINT_OVERRIDE)) return true;  //an explicit glint override wins

        ItemEnchantments enchantments = self.getEnchantments();
        // Zero enchantments or two or more keep the glint. So a haunted item with a second
        // enchantment still shines.
        if (enchantments.size() != 1) return true;

        // This loop sees exactly one enchantment, because the size check above already required
        // it.
        for (Holder<Enchantment> e : enchantments.keySet()) {
            if (!e.is(WaywardEnchantments.CURSE_OF_HAUNTED)) return true;
        }
        return false;                                //single curse of haunting on an item: no glint
    }
}
