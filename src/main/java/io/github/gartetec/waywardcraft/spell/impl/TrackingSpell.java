/*
 * Spell setup for tracking a player named in the chat argument, costing 15 energy plus one vanilla
 * compass. cast turns the resolved target into a compass from MagicCompassItem.bound, gives it a
 * custom name and hands it to the caster, falling back to dropping it.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.EnergyCost;
import io.github.gartetec.supernaturalcore.spell.cost.ItemCost;
import io.github.gartetec.waywardcraft.item.MagicCompassItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Consumes a compass and hands the caster a titled {@link MagicCompassItem} bound to the named
 * player; it drops at the caster's feet if it doesn't fit the inventory.
 */
public class TrackingSpell extends Spell {

  public TrackingSpell() {
    super(new Spell.Properties()
        .category(SpellCategory.TRACKING)
        .alignment(SpellAlignment.NEGATIVE)
        .level(2)
        .tags(SpellTags.NEUTRAL, SpellTags.WITCHCRAFT)
        .targeting(SpellTargeting.NAMED_PLAYER)
        .chatArgs("player")
        .cooldown(100)
        .costs(new EnergyCost(15), ItemCost.of(Items.COMPASS, 1)));
  }

  @Override
  public SpellResult cast(SpellCastContext ctx) {
    LivingEntity target = ctx.target();
    // A name that resolves to no living target fails the cast.
    if (target == null) return SpellResult.FAILED;
    ItemStack compass = MagicCompassItem.bound(target, 32);
    // The custom name component takes the place of the item's default display name.
    compass.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
        Component.literal("Tracking: " + target.getName().getString()).withStyle(ChatFormatting.DARK_PURPLE));
    net.minecraft.server.level.ServerPlayer tracker = ctx.casterPlayer();
    // Inventory.add returns false when there is no room. A caster that is not a server player
    // never has an inventory to try, so it always gets the compass dropped at its position.
    if (tracker == null || !tracker.getInventory().add(compass)) ctx.caster().spawnAtLocation(compass);
    ctx.message(Component.literal("The needle swings toward " + target.getName().getString() + "."));
    return SpellResult.SUCCESS;
  }
}
