/*
 * Defines a level-8 attack within 10 blocks costing 50 grace, which canCast limits to angelic
 * casters and hell knights. A server-side cast first sends the angel-death effect and end-rod
 * particles around the target. Then it either discards an eligible non-player outright or deals
 * 100 strong-magic damage from the caster, wrapped in MonsterSystem.withSpellLevel. Both paths
 * return SUCCESS.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.GraceCost;
import io.github.gartetec.waywardcraft.races.mark.MarkOfCain;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Disintegrate. A grace-drawing spell for angels and hell knights. A
 * non-player target that the blow would kill, and that nothing protects,
 * simply comes apart and is gone, no drops, no corpse; anything else takes
 * heavy magic damage.
 */
public class DisintegrateSpell extends Spell {

    /**
     * This is both the damage dealt and the removal threshold: a target whose health plus
     * absorption is at most 100 counts as one the blow would kill.
     */
    private static final float DAMAGE = 100f;

    public DisintegrateSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK)
                .alignment(SpellAlignment.NEGATIVE)
                .level(8)
                .tags(SpellTags.ANGELIC, SpellTags.HOLY)
                .targeting(SpellTargeting.LOOK_ENTITY)
                .range(10)
                .cooldown(400)
                .costs(new GraceCost(50)));
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        if (SpellSupport.isAngelic(ctx.caster())
                || MarkOfCain.isHellKnight(ctx.caster())) return null;
        return Component.literal("Only grace, or the deepest of Hell, can unmake flesh.");
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return SpellResult.FAILED;
        // The visuals need a ServerLevel; on any other level they are skipped, but the removal or
        // damage below still runs.
        if (target.level() instanceof ServerLevel sl) {
            io.github.gartetec.waywardcraft.network.S2CPlayFxPayload.sendToArea(
                    sl, target.position(),
                    io.github.gartetec.waywardcraft.client.vfx.WaywardEffects.ANGEL_DEATH,
                    null, 3f);
            // Sends 80 end-rod particles centred one block above the target's feet, spread 0.6,
            // 1.0 and 0.6 blocks on x, y and z, with speed 0.15.
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                    target.getX(), target.getY() + 1, target.getZ(), 80,
                    0.6, 1.0, 0.6, 0.15);
        }
        // An unprotected non-player that would die from this blow anyway is
        // removed outright — no drops, no remains. Anyone else takes the damage.
        boolean mortal = !target.isInvulnerable()
                && (!(target instanceof Player p) || !p.isCreative() && !p.isSpectator());
        // Removal needs every one of these: the target is mortal, has no protective charm, is not
        // in the WITHER_FRIENDS type tag, has effective health of 100 or less, and is not a
        // player. A zombie at 20 health with no absorption is removed; a mob at 80 health plus 30
        // absorption (110) takes the damage instead. Players never take this branch.
        if (mortal && !target.hasEffect(io.github.gartetec.waywardcraft.registry.WaywardEffects.PROTECTIVE_CHARM)
                && !target.getType().is(net.minecraft.tags.EntityTypeTags.WITHER_FRIENDS)
                && target.getHealth() + target.getAbsorptionAmount() <= DAMAGE
                && !(target instanceof Player)) {
            // The leash is released first, with a broadcast and a dropped lead item, so a leashed
            // mob does not vanish with the lead still attached.
            if (target instanceof Mob mob) mob.dropLeash(true, true);
            // discard removes the entity without a death, so no loot, experience or death handling
            // runs.
            target.discard();
            // The name is still readable here, because discard only marks the entity removed and
            // the local reference stays valid.
            ctx.message(Component.literal(target.getName().getString()
                    + " is unmade. Nothing remains."));
            return SpellResult.SUCCESS;
        }
        // The hurt call runs inside MonsterSystem.withSpellLevel together with this cast's level.
        // The damage source names the caster, so the hit is credited to them. SUCCESS is returned
        // even if hurt deals nothing.
        io.github.gartetec.waywardcraft.races.monster.MonsterSystem
                .withSpellLevel(target, ctx.spellLevel(), () ->
                        target.hurt(target.damageSources().source(
                                io.github.gartetec.supernaturalcore.damage
                                        .SupernaturalDamageTypes.STRONG_MAGIC,
                                ctx.caster()), DAMAGE));
        return SpellResult.SUCCESS;
    }
}
