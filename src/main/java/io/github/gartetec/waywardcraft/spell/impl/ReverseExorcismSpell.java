/*
 * Lets a demon or ghost start possessing a looked-at player or humanlike creature. canCast rejects
 * casters who aren't spirits or already have a body, and targets that aren't fit vessels; it lets
 * a missing target through. cast hands the caster's player and the target to
 * PossessionAPI.startPossessing and reports a refusal.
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
import io.github.gartetec.supernaturalcore.spell.cost.SpellCost;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Reverse Exorcism. A ghost or demon casts it on the body it wants and starts possessing
 * that player or humanlike creature.
 */
public class ReverseExorcismSpell extends Spell {

    public ReverseExorcismSpell() {
        // Costs 40 energy, reaches 8 blocks, has a 600-tick cooldown and is marked as an
        // incantation.
        super(new Properties()
                .category(SpellCategory.EXORCISM)
                .alignment(SpellAlignment.NEGATIVE)
                .level(5)
                .tags(new ResourceLocation[]{SpellTags.DEMONIC, SpellTags.LATIN})
                .targeting(SpellTargeting.LOOK_ENTITY)
                .range(8)
                .cooldown(600)
                .costs(new SpellCost[]{new EnergyCost(40)})
                .incantation());
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // Passing either check, demonic or ghost, is enough.
        if (!SpellSupport.isDemonic(ctx.caster()) && !GhostUtil.isGhost(ctx.caster())) {
            return Component.literal("Only a spirit can force itself into a body.");
        }
        if (PossessionAPI.isPossessing(ctx.caster())) {
            return Component.literal("You already have a body.");
        }
        LivingEntity target = ctx.target();
        if (target == null) {
            return null; // no target: let the attempt fail quietly in cast()
        }
        // Only players and humanlike creatures make a vessel.
        if (!(target instanceof ServerPlayer)
                && !target.getType().is(SpeciesTags.HUMANLIKE)) {
            return Component.literal("That is no fit vessel.");
        }
        return null;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) {
            return SpellResult.FAILED;
        }
        // A caster that isn't a player fails here, since possession takes a ServerPlayer.
        ServerPlayer soul = ctx.casterPlayer();
        if (soul == null) {
            return SpellResult.FAILED;
        }
        // When PossessionAPI declines, the caster is told and the cast fails.
        boolean ok = PossessionAPI.startPossessing(soul, target);
        if (!ok) {
            ctx.message(Component.literal("Something in that body refuses you."));
            return SpellResult.FAILED;
        }
        return SpellResult.SUCCESS;
    }
}
