/*
 * Lets a server player bless the potion or tipped arrow held in the main hand by spending soul.
 * onPressed validates the item, consumes soul through SoulAPI, writes a boolean flag into the
 * stack's custom data and starts a cooldown. isBlessed reads that same flag back, and canAfford
 * compares current soul against the same cost.
 */
package io.github.gartetec.waywardcraft.races.magic;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/** Bless a held potion / splash / lingering potion / tipped arrow by praying. Costs 25 soul. */
public class PrayerAbility extends SupernaturalAbility {

    /**
     * Both canAfford and the tryConsume in onPressed use this cost. The failure message hardcodes
     * 25, so change that text too.
     */
    private static final double SOUL_COST = 25.0;
    /**
     * This key is written under the stack's CUSTOM_DATA and read back by isBlessed.
     */
    public static final String BLESSED_TAG = "waywardcraft:blessed";

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    @Override
    public int getModes(SupernaturalAbilityInstance instance) {
        return 1;
    }

    @Override
    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        ItemStack held = player.getMainHandItem();
        // The item is checked before any soul is spent, so holding the wrong item costs nothing.
        if (!isBlessable(held)) {
            player.sendSystemMessage(Component.literal(
                    "Hold a potion, splash potion, lingering potion or tipped arrow to bless it."));
            return;
        }
        if (!SoulAPI.tryConsume(player, SOUL_COST)) {
            player.sendSystemMessage(Component.literal("Blessing requires 25 soul."));
            return;
        }
        // Stamp the item blessed in its custom data.
        CustomData data = held.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // Stacks with no custom data start from EMPTY. The updated CustomData has to be set back
        // on the stack for the flag to stick.
        held.set(DataComponents.CUSTOM_DATA,
                data.update(tag -> tag.putBoolean(BLESSED_TAG, true)));
        player.sendSystemMessage(Component.literal("The item glows with a holy blessing."));
        // 40 ticks is two seconds at 20 ticks per second. The cooldown starts only after a
        // successful blessing.
        instance.setCooldown(mode, 40);
    }

    /**
     * Only these four items qualify. Nothing here checks whether the stack is already blessed, so
     * re-blessing one spends soul again.
     */
    public static boolean isBlessable(ItemStack stack) {
        return stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION)
                || stack.is(Items.LINGERING_POTION) || stack.is(Items.TIPPED_ARROW);
    }

    public static boolean isBlessed(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // getBoolean yields false when the key is absent, so unmarked potions read as unblessed.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(BLESSED_TAG);
    }

    @Override
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // This only reads soul against the cost and spends nothing; the actual deduction happens
        // in onPressed.
        return SoulAPI.getSoul(entity) >= SOUL_COST;
    }
}
