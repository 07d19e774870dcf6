/*
 * Lets a player who is possessing a body switch between showing the rider's face and the body's
 * own face. refusal holds the rule and runs twice. canCast runs it on the server side to reject
 * early with a message, and cast runs it again before anything changes. cast flips the current
 * PossessionAPI.showsOwnFace value through setOwnFace. It then plays particles, a sound whose
 * pitch depends on the direction of the switch, and a chat line.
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
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.possession.PossessionData;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Appearance Magic: while possessing a human body, toggles whether the body shows the rider's own face
 *  or its own. Refused in {@link #canCast} when the caster isn't possessing a human body. */
public class AppearanceMagicSpell extends Spell {

    public AppearanceMagicSpell() {
        super(new Spell.Properties()
                .category(SpellCategory.UTILITY).alignment(SpellAlignment.NEUTRAL).level(2)
                .tags(SpellTags.NEUTRAL)
                .targeting(SpellTargeting.SELF)
                .cooldown(100)
                .costs(new EnergyCost(15)));
    }

    /** The reason casting is refused, or null when it is allowed. */
    @Nullable
    private static String refusal(LivingEntity caster) {
        // Non-players and players who aren't possessing get the same message.
        if (!(caster instanceof ServerPlayer rider) || !PossessionAPI.isPossessing(rider)) {
            return "You aren't wearing anyone's body.";
        }
        if (PossessionAPI.showsOwnFace(rider)) return null; // switching back to the body's own face is always allowed
        PossessionData data = PossessionAPI.get(rider);
        // Player hosts are judged by the host player's species; other hosts are judged by the
        // shape being mimicked.
        if (data.isHostPlayer()) {
            // A player host only refuses when it is online and not human.
            ServerPlayer host = data.getHostUuid() == null ? null
                    : rider.server.getPlayerList().getPlayer(data.getHostUuid());
            return host != null && !RaceUtil.isHumanSpecies(host)
                    ? "This body isn't human. It won't take your face." : null;
        }
        // The shape must be both a HumanEntity and of human species; a null shape fails the
        // instanceof test and is refused.
        LivingEntity shape = MimicShapeService.currentShape(rider);
        return shape instanceof HumanEntity && RaceUtil.isHumanSpecies(shape) ? null
                : "This body isn't human. It won't take your face.";
    }

    @Override
    public Component canCast(SpellCastContext ctx) {
        // On the client this returns null (allowed) without checking, because refusal reads the
        // server's player list; the server-side run decides.
        if (ctx.caster().level().isClientSide()) return null;
        String why = refusal(ctx.caster());
        return why == null ? null : Component.literal(why);
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        // refusal is checked again here, on top of canCast; the instanceof only binds rider,
        // because refusal already demands a ServerPlayer.
        if (refusal(ctx.caster()) != null || !(ctx.caster() instanceof ServerPlayer rider)) return SpellResult.FAILED;

        // own is the new state: if the rider's face isn't shown now, it will be after this cast.
        boolean own = !PossessionAPI.showsOwnFace(rider);
        // If setOwnFace reports false, the cast fails with no effects and no message.
        if (!PossessionAPI.setOwnFace(rider, own)) return SpellResult.FAILED;

        rider.serverLevel().sendParticles(ParticleTypes.WITCH, rider.getX(), rider.getY() + 1.6, rider.getZ(),
                24, 0.25, 0.3, 0.25, 0.02);
        // Pitch is 1.2 when taking on the rider's face and 0.8 when going back to the body's own
        // face.
        rider.level().playSound(null, rider.blockPosition(), SoundEvents.ILLUSIONER_MIRROR_MOVE,
                SoundSource.PLAYERS, 0.8F, own ? 1.2F : 0.8F);
        ctx.message(Component.literal(own ? "The body takes on your face." : "The body wears its own face again.")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        return SpellResult.SUCCESS;
    }
}
