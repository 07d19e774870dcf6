package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.spell.AstralProjection;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import java.util.ArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Astral Projection: mortals leave their body via {@link AstralProjection#startProjection}; angels and demons
 *  instead toggle a reveal of their true form. The same cast ends a projection again. A ghost has no body to
 *  leave, and a body already elsewhere ({@link BodyAPI}) blocks a new projection. */
public class AstralProjectionSpell extends Spell {

    public AstralProjectionSpell() {
        super(new Spell.Properties()
                .category(SpellCategory.ASTRAL).alignment(SpellAlignment.POSITIVE).level(3)
                .tags(SpellTags.NEUTRAL, SpellTags.ANGELIC, SpellTags.DEMONIC)
                .targeting(SpellTargeting.SELF)
                .cooldown(40)
                // angels / demons pay nothing, and neither does returning from a projection or reveal;
                // everyone else pays energy or grace.
                .costs(ctx -> (SpellSupport.isAngelic(ctx.caster()) || SpellSupport.isDemonic(ctx.caster())
                            || AstralProjection.isProjecting(ctx.caster())
                            || AstralAPI.isRevealed(ctx.caster()))
                        ? new ArrayList<>()
                        : SpellSupport.energyOrGrace(20, 0.25).apply(ctx)));
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // Null means the caster is not a player.
        ServerPlayer caster = ctx.casterPlayer();
        if (caster == null) return Component.literal("Only a soul with a body of its own can do this.");
        // Angels and demons return here, so the ghost, possession and body checks never apply to
        // them.
        if (SpellSupport.isAngelic(caster) || SpellSupport.isDemonic(caster)) {
            // Revealing needs a body to show the true form through.
            return BodylessHelper.isBodyless(caster)
                    ? Component.literal("You have no body to show your true form through.") : null;
        }
        // Refuse up front instead of charging for a projection that cannot start.
        if (GhostUtil.isGhost(caster))
            return Component.literal("You have no body to leave.");
        // Checked before the projection test, so a possessing player is refused even while
        // projecting.
        if (PossessionAPI.isPossessing(caster))
            return Component.literal("Leave the body you are wearing first.");
        // While projecting, the body check is skipped so the same cast can end the projection.
        // Otherwise a body already placed elsewhere blocks a new projection.
        if (!AstralProjection.isProjecting(caster) && BodyAPI.hasBody(caster))
            return Component.literal("Your body is already elsewhere.");
        return null;
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        ServerPlayer caster = ctx.casterPlayer();
        if (caster == null) return SpellResult.FAILED;

        // Same order as canCast. An angel or demon always toggles the reveal, even if isProjecting
        // reports true.
        if (SpellSupport.isAngelic(caster) || SpellSupport.isDemonic(caster)) {
            // Angel / demon: toggles the reveal instead of leaving the body.
            AstralProjection.toggleReveal(caster);
        } else if (AstralProjection.isProjecting(caster)) {
            AstralProjection.endProjection(caster, true);
        } else {
            AstralProjection.startProjection(caster);
        }
        // Succeeds in all three branches. Only a non-player caster fails.
        return SpellResult.SUCCESS;
    }
}
