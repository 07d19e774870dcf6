/*
 * Stamps a heart with a record of the body it came from and reads that record back for eating,
 * naming and the tooltip. of builds the stack from a dead entity, and component is the one read
 * path: it yields HeartComponent.EMPTY instead of null, so the other methods can call its
 * accessors without a null check. Eating on the server sends the record's humanlike flag to
 * WerewolfInfection.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.races.monster.WerewolfInfection;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A heart torn from the dead, remembering whose it was. Eating a person's heart ends a
 * werewolf's infection, and counts toward a werewolf's growth.
 */
public class HeartItem extends Item {

    public HeartItem(Properties properties) {
        // Each heart feeds 6 nutrition at a 0.6 saturation modifier, and alwaysEdible lets a
        // player with a full food bar still eat one.
        super(properties.stacksTo(16).food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6F).alwaysEdible().build()));
    }

    /** A heart taken from this body. */
    public static ItemStack of(LivingEntity dead) {
        ItemStack stack = new ItemStack(WaywardItems.HEART.get());
        // A player counts as humanlike whether or not its entity type is in the HUMANLIKE tag.
        boolean humanlike = dead instanceof Player || dead.getType().is(SpeciesTags.HUMANLIKE);
        stack.set(WaywardComponents.HEART.get(), new HeartComponent(
                BuiltInRegistries.ENTITY_TYPE.getKey(dead.getType()).toString(), humanlike,
                dead.getName().getString(), dead.getUUID().toString()));
        return stack;
    }

    /** Whose heart this is; EMPTY when it remembers nothing. */
    public static HeartComponent component(ItemStack stack) {
        HeartComponent heart = stack.get(WaywardComponents.HEART.get());
        return heart == null ? HeartComponent.EMPTY : heart;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only a server-side player eating it triggers the werewolf effects; other eaters just
        // eat.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            WerewolfInfection.eatHeart(player, component(stack).humanlike());
            // Only human hearts count toward an elite Werewolf.
            if (component(stack).humanlike()) WerewolfInfection.countHeart(player);
        }
        // The base item's food handling still runs afterwards, on both sides.
        return super.finishUsingItem(stack, level, entity);
    }

    @Override
    public Component getName(ItemStack stack) {
        HeartComponent heart = component(stack);
        // With no recorded owner name, the item keeps its registered name.
        if (heart.ownerName().isEmpty()) return super.getName(stack);
        return Component.literal(heart.ownerName() + "'s Heart");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        HeartComponent heart = component(stack);
        // The tooltip line is added only when an entity type was recorded.
        if (!heart.entityType().isEmpty()) {
            tooltip.add(Component.literal(heart.humanlike() ? "A person's heart" : "A beast's heart")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }
}
