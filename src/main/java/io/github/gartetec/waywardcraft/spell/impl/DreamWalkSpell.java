/*
 * Defines a level-3 astral spell aimed at a player named in chat, costing 30 energy and one
 * fermented spider eye, with a 600-tick cooldown. canCast admits only a player caster and a
 * different online player, neither of whom is out of body or possessing. cast then puts both flesh
 * bodies to sleep and moves the victim into their own inner world. The caster goes into that same
 * inner world beside its spawn, and both are stamped with the same return time.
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
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.possession.InnerWorldDimensionService;
import io.github.gartetec.waywardcraft.possession.InnerWorldHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

/**
 * Dream walking. Both players leave their bodies sleeping; the target goes
 * into their own inner world and the caster follows them there, for a
 * minute.
 */
public class DreamWalkSpell extends Spell {

    /**
     * At 20 ticks per second this is one minute, the time the caster's message promises.
     */
    public static final int DURATION = 1200;

    public DreamWalkSpell() {
        super(new Properties()
                .category(SpellCategory.ASTRAL)
                .alignment(SpellAlignment.NEGATIVE)
                .level(3)
                .tags(SpellTags.WITCHCRAFT, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.NAMED_PLAYER)
                .chatArgs("player")
                .cooldown(600)
                .costs(new EnergyCost(30), ItemCost.of(Items.FERMENTED_SPIDER_EYE, 1)));
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // The pattern match also rejects a null target, because instanceof is false for null.
        if (!(ctx.target() instanceof ServerPlayer victim))
            return Component.literal("Name a player to walk into their dreams.");
        ServerPlayer dreamer = ctx.casterPlayer();
        if (dreamer == null)
            return Component.literal("Only a sleeper can walk a dream.");
        // This compares references, which catches a caster naming themselves.
        if (victim == dreamer)
            return Component.literal("You cannot walk into your own dream.");
        // Any existing body means someone is already out of their flesh, and a second leaveBody
        // would stack on it.
        if (BodyAPI.hasBody(dreamer) || BodyAPI.hasBody(victim))
            return Component.literal("One of you has already left their body.");
        if (PossessionAPI.isPossessing(dreamer) || PossessionAPI.isPossessing(victim))
            return Component.literal("Possessed minds cannot dream together.");
        return null;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        ServerPlayer caster = ctx.casterPlayer();
        if (caster == null) return SpellResult.FAILED;
        // The unchecked cast relies on the target being a ServerPlayer, which canCast checks.
        ServerPlayer victim = (ServerPlayer) ctx.target();
        // This is a stricter check than hasBody in canCast: both players must still have a flesh
        // body to leave.
        if (!BodyAPI.hasFleshBody(victim) || !BodyAPI.hasFleshBody(caster)) {
            ctx.message(Component.literal("Only the sleeping flesh dreams."));
            return SpellResult.FAILED;
        }
        // One deadline, taken from the caster's level game time, is shared by both players, so
        // both get the same return_at. For example, game time 5000 gives 6200.
        long until = caster.level().getGameTime() + DURATION;

        // The sleeper's mind steps into the dream.
        BodyAPI.leaveBody(victim, BodyEntity.Posture.SLEEP, "dream");
        victim.getPersistentData().putLong("waywardcraft:return_at", until);
        InnerWorldHelper.teleportToInnerWorld(victim);

        // The dreamer lies down beside them, and walks in.
        BodyAPI.leaveBody(caster, BodyEntity.Posture.SLEEP, "dream");
        caster.getPersistentData().putLong("waywardcraft:return_at", until);

        // The inner world is looked up by the victim's UUID and created if it is absent, so the
        // caster lands in the victim's mind rather than their own.
        ServerLevel inner = InnerWorldDimensionService.getOrCreate(caster.server, victim.getUUID());
        // The caster is placed two blocks off the victim's spawn on both x and z, centred in the
        // block and one block above the spawn's y, so the two do not arrive on the same spot.
        BlockPos spawn = InnerWorldHelper.spawnFor(victim).offset(2, 0, 2);
        caster.teleportTo(inner, spawn.getX() + 0.5, spawn.getY() + 1, spawn.getZ() + 0.5,
                caster.getYRot(), caster.getXRot());
        // The caster arrives by a plain teleportTo rather than InnerWorldHelper, so their
        // in-inner-world flag is set here by hand.
        PossessionAPI.get(caster).setInInnerWorld(true);

        victim.sendSystemMessage(Component.literal(
                        caster.getName().getString() + " walks into your dream.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        caster.sendSystemMessage(Component.literal(
                        "You step into " + victim.getName().getString() + "'s dream. You have a minute.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return SpellResult.SUCCESS;
    }
}
