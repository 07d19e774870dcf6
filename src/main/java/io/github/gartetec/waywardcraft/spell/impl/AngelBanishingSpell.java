/*
 * Throws every angelic player near the caster far across the same level. The constructor sets the
 * spell up as a level-6 negative banishing sigil with a 400 cooldown and a 4-health cost. cast
 * plays the death effect at the caster, then checks every player in the caster's level. It skips
 * the caster, anyone beyond RADIUS and any player who is not angelic. Each remaining angel is
 * released from any possession and teleported 500 to 999 blocks away. The caster gets a count, and
 * the result is SUCCESS whether or not anyone was thrown.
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
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;

/** Angel Banishing: a sigil hurls every angelic player within 32 blocks 500–1000 blocks away (BANISHING 6); the caster pays 4 health. */
public class AngelBanishingSpell extends Spell {

    /**
     * Compared as a square (32 * 32 = 1024) against distanceToSqr, so no square root is taken;
     * only players in the caster's own level are scanned.
     */
    private static final double RADIUS = 32.0;
    /**
     * Over a surface at y 80 the angel still arrives at y 300 and falls the rest of the way.
     */
    private static final int BANISH_Y = 300; // lowest landing height

    public AngelBanishingSpell() {
        super(new Spell.Properties()
                .category(SpellCategory.BANISHING).alignment(SpellAlignment.NEGATIVE).level(6)
                .tags(SpellTags.SIGIL, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.NONE)
                .cooldown(400)
                .costs(new HealthCost(4f)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        var caster = ctx.caster();
        ServerLevel level = ctx.level();

        S2CPlayFxPayload.sendToArea(level, caster.position(), WaywardEffects.ANGEL_DEATH, null, 3f);

        int banished = 0;
        for (ServerPlayer p : level.players()) {
            // The caster is never thrown by its own sigil, even when it is angelic itself.
            if (p == caster || p.distanceToSqr(caster) > RADIUS * RADIUS || !SpellSupport.isAngelic(p)) continue;
            // Possession is ended before the effect and teleport, so the move is made on a player
            // that no longer possesses anything.
            if (PossessionAPI.isPossessing(p)) {
                PossessionAPI.stopPossessing(p, false);
            }
            S2CPlayFxPayload.sendToArea(level, p.position(), WaywardEffects.ANGEL_DEATH, null, 3f);

            // somewhere else entirely: random direction, 500–1000 blocks out, at least BANISH_Y high at the destination
            double angle = p.getRandom().nextDouble() * Math.PI * 2;
            // nextInt(500) yields 0 to 499, so dist spans 500 to 999 blocks.
            double dist = 500 + p.getRandom().nextInt(500);
            // Worked example: from x 100, z 0 with angle 0 and dist 600, x becomes 700 and z stays
            // 0; the int cast truncates toward zero.
            int x = (int) (p.getX() + Math.cos(angle) * dist);
            int z = (int) (p.getZ() + Math.sin(angle) * dist);
            // The heightmap ignores leaves; one block is added above it, and the result is raised
            // to at least BANISH_Y.
            int y = Math.max(BANISH_Y, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1);
            // The +0.5 centres the player in the block column; yaw and pitch are kept.
            p.teleportTo(level, x + 0.5, y, z + 0.5, p.getYRot(), p.getXRot());
            p.sendSystemMessage(Component.literal("A sigil flares — you are hurled across the world!")
                    .withStyle(ChatFormatting.YELLOW));
            banished++;
        }
        // banished counts only thrown angels, so two angels nearby give "Banished 2 angel(s)."
        ctx.message(Component.literal(banished == 0
                ? "The sigil flares, but no angel was near."
                : "Banished " + banished + " angel(s)."));
        var at = caster.blockPosition();
        level.sendParticles(ParticleTypes.FLASH, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5,
                3, 0.5, 0.5, 0.5, 0.0);
        // SUCCESS is returned whether or not any angel was found.
        return SpellResult.SUCCESS;
    }
}
