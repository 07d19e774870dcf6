/*
 * Forces an angel out of a possessed body the caster is looking at, within 8 blocks. cast finds
 * the angel in one of two ways: as the possessor of the looked-at entity, or as the looked-at
 * player itself when that player is possessing something. Once its race is confirmed angelic, the
 * host's UUID is read, possession is ended, and both are passed to ExorcismSpell.markExorcised.
 * The angel is then knocked horizontally away from the caster. The cost is energy or grace through
 * SpellSupport.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Angelic Exorcism: casts an angel out of the possessed body the caster looks at (target = LOOK_ENTITY).
 *  Works only on angels. On success the angel is thrown away from the caster and marked via
 *  {@link ExorcismSpell#markExorcised}. */
public class AngelicExorcismSpell extends Spell {

    public AngelicExorcismSpell() {
        super(new Spell.Properties()
                .category(SpellCategory.EXORCISM).alignment(SpellAlignment.NEGATIVE).level(5)
                .tags(SpellTags.ENOCHIAN, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.LOOK_ENTITY).range(8)
                .cooldown(200)
                .costs(SpellSupport.energyOrGrace(30, 0.3))
                .incantation());
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        // With no looked-at target the cast fails without any message.
        if (target == null) return SpellResult.FAILED;
        ServerPlayer angel = PossessionAPI.getPossessorOf(target);
        // An angel wearing a body (a mob's shape, or a player's body) is looked at as itself.
        if (angel == null && target instanceof ServerPlayer rider && PossessionAPI.isPossessing(rider)) angel = rider;
        // A missing possessor and a non-angelic one get the same refusal message.
        if (angel == null || !RaceUtil.isAngelicRace(SpellSupport.raceOf(angel))) {
            ctx.message(Component.literal("There is no angel in that body to cast out."));
            return SpellResult.FAILED;
        }

        // The host UUID is read before stopPossessing is called, so it names the body the angel
        // was wearing at cast time.
        java.util.UUID host = PossessionAPI.get(angel).getHostUuid();
        PossessionAPI.stopPossessing(angel, false);
        ExorcismSpell.markExorcised(angel, host);
        // Only the horizontal direction from caster to angel is kept; the vertical part is zeroed
        // on the next line.
        Vec3 away = angel.position().subtract(ctx.caster().position());
        away = new Vec3(away.x, 0, away.z);
        // If the two stand within 0.1 blocks horizontally (length squared under 0.01), the
        // direction falls back to +X instead of normalising a near-zero vector.
        if (away.lengthSqr() < 0.01) away = new Vec3(1, 0, 0); else away = away.normalize();
        // Speed is 2.5 horizontally plus 0.8 upward; an angel due east of the caster gets (2.5,
        // 0.8, 0).
        angel.setDeltaMovement(away.x * 2.5, 0.8, away.z * 2.5);
        // hurtMarked has the server send the new velocity to the client; without it a player would
        // not feel the knockback.
        angel.hurtMarked = true;
        if (angel.level() instanceof ServerLevel sl) {
            // The effect plays at the body's position, not at the angel's.
            S2CPlayFxPayload.sendToArea(sl, target.position(), WaywardEffects.ANGEL_DEATH, null, 3f);
        }
        angel.sendSystemMessage(Component.literal("Your own tongue turned against you. You are torn from your vessel!")
                .withStyle(ChatFormatting.YELLOW));
        ctx.message(Component.literal("The angel is cast out of " + target.getName().getString() + "."));
        return SpellResult.SUCCESS;
    }
}
