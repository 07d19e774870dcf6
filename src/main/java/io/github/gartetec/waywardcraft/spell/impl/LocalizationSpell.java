/*
 * Tells the caster the block position and dimension id of a named player. If that player is
 * angelic and the caster is not, the caster is instead flagged in persistent data and blinded, and
 * no location is given. blindForLife writes the flag and then applies the effects, while
 * reapplyBlindness restores the effects from the flag alone and does nothing for unflagged
 * players.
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
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Localization — reports where, and in which dimension, a named player is.
 * A non-angelic caster who scries an angelic player is blinded for life: the
 * flag is kept in persistent data and the blindness is re-applied from it.
 */
public class LocalizationSpell extends Spell {

    /** Persistent flag: this player scried an angelic creature and is marked for life. */
    public static final String SCRY_BLIND_KEY = "waywardcraft:scry_blind";

    public LocalizationSpell() {
        super(new Properties()
                .category(SpellCategory.SCRYING)
                .alignment(SpellAlignment.NEGATIVE)
                .level(3)
                .tags(SpellTags.NEUTRAL, SpellTags.ANGELIC, SpellTags.DEMONIC)
                .targeting(SpellTargeting.NAMED_PLAYER)
                .chatArgs("player")
                .cooldown(200)
                .costs(new EnergyCost(20)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        // A name that resolves to no entity leaves the target null and the cast fails.
        if (target == null) return SpellResult.FAILED;

        // The blinding applies only to player targets; any other target falls through to the
        // location report.
        if (target instanceof ServerPlayer tp
                && SpellSupport.isAngelic(tp)
                && !SpellSupport.isAngelic(ctx.caster())) {
            // A non-player caster still gets the message but is never flagged.
            if (ctx.casterPlayer() != null) blindForLife(ctx.casterPlayer());
            ctx.message(net.minecraft.network.chat.Component.literal(
                            "You glimpse something vast and burning. Your eyes are gone.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_RED));
            return SpellResult.SUCCESS;
        }

        BlockPos p = target.blockPosition();
        // The dimension id is shown in namespace:path form, for example minecraft:overworld.
        String dim = target.level().dimension().location().toString();
        ctx.message(net.minecraft.network.chat.Component.literal(target.getName().getString() + " is at ")
                .append(net.minecraft.network.chat.Component.literal(p.getX() + ", " + p.getY() + ", " + p.getZ())
                        .withStyle(net.minecraft.ChatFormatting.AQUA))
                .append(net.minecraft.network.chat.Component.literal(" in " + dim + ".")));
        return SpellResult.SUCCESS;
    }

    public static void blindForLife(ServerPlayer player) {
        // The flag is written first because reapplyBlindness returns early unless it is set.
        player.getPersistentData().putBoolean(SCRY_BLIND_KEY, true);
        reapplyBlindness(player);
    }

    /** Applies endless blindness and darkness while the player is flagged. */
    public static void reapplyBlindness(ServerPlayer player) {
        // getBoolean yields false when the key is absent, so players who never scried an angel get
        // nothing.
        if (!player.getPersistentData().getBoolean(SCRY_BLIND_KEY)) return;
        // Duration -1 makes the effect endless; blindness shows its icon, darkness below does not.
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.BLINDNESS, -1, 0, false, false, true));
        player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.DARKNESS, -1, 0, false, false, false));
    }
}
