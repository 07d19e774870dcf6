/*
 * Netherite-tier sword that cannot stack and resists fire. It has a damage modifier of 10 and a
 * speed of -2.4, always shows the enchantment glint, and always adds a fixed dark-red tooltip
 * line. The damage-type key and canWield are public for other code to use. canWield only delegates
 * to MarkOfCain.hasMark, and nothing in this class checks it.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.races.mark.MarkOfCain;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;

public class FirstBladeItem extends SwordItem {
    /**
     * Registry key for this blade's damage type, resolved from the damage type registry when used.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("waywardcraft", "first_blade")
    );

    public FirstBladeItem(Properties properties) {
        super(
            Tiers.NETHERITE,
            properties
                .stacksTo(1)
                .fireResistant()
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 10, -2.4F))
        );
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint is shown regardless of the stack's enchantments.
        return true;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        tooltip.add(
            Component.literal("Cuts only for the Mark. Ends anything beneath an arch angel.")
                .withStyle(ChatFormatting.DARK_RED)
        );
    }

    /** Only a holder bearing the Mark of Cain may wield it. */
    public static boolean canWield(LivingEntity holder) {
        return MarkOfCain.hasMark(holder);
    }
}
