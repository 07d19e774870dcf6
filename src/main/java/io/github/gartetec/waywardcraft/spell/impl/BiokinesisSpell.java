/*
 * Defines a level-3 curse that hits the entity the caster looks at within 12 blocks, for 30 energy
 * with a 200-tick cooldown. A cast tags the target with the caster's UUID, then applies heart
 * attack, slowness and weakness for the same 100 ticks, and warns a player target in chat.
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
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * Biokinesis attack — give the target a heart attack, slow and weaken them.
 */
public class BiokinesisSpell extends Spell {
    /**
     * Shared by all three effects so that they expire on the same tick; at the standard 20 ticks
     * per second this is five seconds.
     */
    private static final int DURATION = 100;

    public BiokinesisSpell() {
        super(new Properties()
                .category(SpellCategory.CURSE)
                .alignment(SpellAlignment.NEGATIVE)
                .level(3)
                .tags(SpellTags.WITCHCRAFT, SpellTags.DEMONIC)
                .targeting(SpellTargeting.LOOK_ENTITY).range(12)
                .cooldown(200)
                .combat()
                .costs(new EnergyCost(30)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return SpellResult.FAILED;
        // The caster's UUID is written under a fixed persistent-data key before any effect is
        // added, so anything reading that key during the heart attack finds who caused it; each
        // new cast overwrites the previous caster.
        target.getPersistentData().putUUID("waywardcraft:heart_attack_caster", ctx.caster().getUUID());

        // The flags are ambient false, visible false and showIcon true, so the effect shows no
        // particles but still shows its icon.
        target.addEffect(new MobEffectInstance(WaywardEffects.HEART_ATTACK, DURATION, 0, false, false, true));
        // Amplifier 1 is Slowness II, one step stronger than the level-I heart attack and
        // weakness.
        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, DURATION, 1, false, false, true));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, DURATION, 0, false, false, true));

        // Only a ServerPlayer target gets the chat warning; a mob gets just the effects.
        if (target instanceof ServerPlayer sp) {
            sp.sendSystemMessage(Component.literal("Your chest seizes. Something has hold of your heart.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        return SpellResult.SUCCESS;
    }
}
