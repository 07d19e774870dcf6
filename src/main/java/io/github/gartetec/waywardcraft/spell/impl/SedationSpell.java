/*
 * Puts a looked-at entity to sleep for DURATION ticks. A player with a flesh body leaves it lying
 * asleep, takes the sedated and darkness effects, gets a return time stored in persistent data and
 * is sent to the Inner World. A mob has its AI switched off, a wake time stored and the sedated
 * effect. Any other living entity is left alone, but the cast still succeeds.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.possession.InnerWorldHelper;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Sedation. A targeted player's body is left behind asleep while they are sent to the Inner
 * World until the sedation wears off.
 *
 * Mobs lose their AI and take the sleep effect on the spot.
 */
public class SedationSpell extends Spell {

    /** 30 seconds, in ticks. */
    public static final int DURATION = 20 * 30;

    public SedationSpell() {
        // A combat spell with 4-block reach and a 200-tick cooldown, paid in energy or grace.
        super(new Properties()
                .category(SpellCategory.BINDING)
                .alignment(SpellAlignment.NEGATIVE)
                .level(1)
                .tags(new ResourceLocation[]{SpellTags.ANGELIC})
                .targeting(SpellTargeting.LOOK_ENTITY)
                .range(4)
                .cooldown(200)
                .combat()
                .costs(SpellSupport.energyOrGrace(30.0, 0.33)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) {
            return SpellResult.FAILED;
        }
        if (target instanceof ServerPlayer victim) {
            // A player already out of their body gets only a message, and the cast still counts as
            // a success.
            if (BodyAPI.hasBody(victim)) {
                ctx.message(Component.literal("Their body is already elsewhere."));
                return SpellResult.SUCCESS;
            }
            // Without a flesh body there is nothing to leave behind, so the cast fails.
            if (!BodyAPI.hasFleshBody(victim)) {
                ctx.message(Component.literal("There's no body there to put to sleep."));
                return SpellResult.FAILED;
            }
            // The body is left before the effects and the teleport, so the sleeping body stays
            // where the player stood.
            BodyAPI.leaveBody(victim, BodyEntity.Posture.SLEEP, "sedated");
            // The sedated effect shows its icon, while the darkness effect hides it.
            victim.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, DURATION, 0, false, false, true));
            victim.addEffect(new MobEffectInstance(MobEffects.DARKNESS, DURATION, 0, false, false, false));
            // The return time is current game time plus DURATION: cast at tick 1000, it reads
            // 1600.
            victim.getPersistentData().putLong(
                    "waywardcraft:return_at", victim.level().getGameTime() + DURATION);
            InnerWorldHelper.teleportToInnerWorld(victim);
            victim.sendSystemMessage(Component.literal("Everything goes dark.").withStyle(ChatFormatting.DARK_GRAY));
        } else if (target instanceof Mob mob) {
            // The wake time is stored under its own key, and the AI stays off until something
            // reads that key.
            mob.setNoAi(true);
            mob.getPersistentData().putLong(
                    "waywardcraft:mob_sleep_until", mob.level().getGameTime() + DURATION);
            mob.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, DURATION, 0, false, false, true));
        }
        // Living entities that are neither players nor mobs reach here untouched.
        return SpellResult.SUCCESS;
    }
}
