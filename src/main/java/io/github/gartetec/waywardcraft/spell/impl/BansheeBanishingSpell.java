/*
 * Throws every banshee near the caster to a random spot 500 to 999 blocks away. The caster pays 4
 * health, and the spell has a 400 cooldown. cast collects living entities in the caster's bounding
 * box grown by RADIUS that MonsterUtil marks as BANSHEE. Each one gets soul particles and is
 * teleported above SafeLanding.top at its destination. Players keep their facing and get a
 * message; other entities are just moved. Every cast ends with a ghast sound and a count report
 * and returns SUCCESS, even when no banshee was found.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.HealthCost;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/** Banish Banshee: hurls every banshee within {@value #RADIUS} blocks 500–1000 blocks away
 *  (BANISHING 6); the caster pays 4 health. */
public class BansheeBanishingSpell extends Spell {

    /**
     * Used with inflate, giving a box 32 blocks beyond the caster's box on each axis rather than a
     * sphere.
     */
    private static final double RADIUS = 32.0;

    public BansheeBanishingSpell() {
        super(new Spell.Properties()
                .category(SpellCategory.BANISHING)
                .alignment(SpellAlignment.NEGATIVE)
                .level(6)
                .tags(SpellTags.SIGIL,
                        SpellTags.NEUTRAL)
                .targeting(SpellTargeting.NONE)
                .cooldown(400)
                .costs(new HealthCost(4f)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        var caster = ctx.caster();
        ServerLevel level = ctx.level();
        int banished = 0;
        // The caster is left out even if it is a banshee itself, and dead entities are skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, caster.getBoundingBox().inflate(RADIUS),
                o -> o != caster && o.isAlive() && MonsterUtil.isKind(o, MonsterKind.BANSHEE))) {
            // 40 soul particles spread 0.4 by 0.8 by 0.4 around a point one block above the feet.
            level.sendParticles(ParticleTypes.SOUL, e.getX(), e.getY() + 1.0, e.getZ(), 40, 0.4, 0.8, 0.4, 0.08);

            // somewhere else entirely: random direction, 500–1000 blocks out, 20 blocks above the surface
            // unless the dimension has a ceiling
            double angle = e.getRandom().nextDouble() * Math.PI * 2;
            // nextInt(500) yields 0 to 499, so dist spans 500 to 999 blocks.
            double dist = 500 + e.getRandom().nextInt(500);
            // Example: from z 0 with an angle of π/2 and dist 700, z ends near 700 while x barely
            // moves.
            int x = (int) (e.getX() + Math.cos(angle) * dist);
            int z = (int) (e.getZ() + Math.sin(angle) * dist);
            // In a dimension with a ceiling the lift is 0; elsewhere a landing top at y 70 gives y
            // 90, so the banshee drops 20 blocks.
            int y = SafeLanding.top(level, x, z).getY() + (level.dimensionType().hasCeiling() ? 0 : 20);
            // Players use the overload that takes a level and keeps rotation, and they get the
            // message; other entities are moved within the same level.
            if (e instanceof ServerPlayer p) {
                p.teleportTo(level, x + 0.5, y, z + 0.5, p.getYRot(), p.getXRot());
                p.sendSystemMessage(Component.literal("Iron and blood tear you away, your wail cut off mid-note!")
                        .withStyle(ChatFormatting.YELLOW));
            } else {
                e.teleportTo(x + 0.5, y, z + 0.5);
            }
            banished++;
        }
        // Played once at the caster after the loop, whether or not anything was banished.
        level.playSound(null, caster.blockPosition(), SoundEvents.GHAST_HURT, SoundSource.PLAYERS, 1.5f, 0.5f);
        // Three banshees found give "Banished 3 banshee(s)."
        ctx.message(Component.literal(banished == 0
                ? "The knot tightens on nothing. No banshee was near."
                : "Banished " + banished + " banshee(s)."));
        return SpellResult.SUCCESS;
    }
}
