package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.possession.InnerWorldHelper;
import io.github.gartetec.waywardcraft.races.monster.MonsterPowers;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Hallucinogenic Touch: puts a target within reach into a dream. A player
 * leaves their body asleep, is sedated and confused, and is sent to the Inner
 * World until a return time is reached; a mob is frozen and sedated for the
 * same stretch.
 */
public class HallucinogenicTouchAbility extends SupernaturalAbility {
    /** Dream length in ticks (40 s). */
    public static final int DREAM_TICKS = 800;
    private static final double RANGE = 3.0;
    private static final int COOLDOWN = 400; // 20 s

    @Override public Category getCategory() { return Category.SPECIES; }
    @Override public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) { return !instance.isOnCooldown(0); }
    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) { return 1; }

    /** Usable in combat as crowd control. */
    @Override public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) { return true; }
    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) { return CombatRole.CONTROL; }
    /**
     * Half a block past the touch reach.
     */
    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) { return RANGE + 0.5; }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server side only.
        if (!(entity.level() instanceof ServerLevel sl)) return;
        LivingEntity target = MonsterPowers.targetOf(entity, RANGE);
        // An already sedated target is skipped silently, with no cooldown.
        if (target == null || target.hasEffect(WaywardEffects.SEDATED)) return;
        // On failure only a player user gets the message, and no cooldown is set.
        if (!dream(target)) {
            if (entity instanceof ServerPlayer sp) sp.displayClientMessage(
                    Component.literal("Their mind slips from your touch."), true);
            return;
        }
        // The dreamer's link to its user is written only after the dream has started.
        target.getPersistentData().putUUID("waywardcraft:dreamer_of", entity.getUUID());
        sl.sendParticles(ParticleTypes.WITCH,
                target.getX(), target.getY() + 1.0, target.getZ(), 30, 0.4, 0.6, 0.4, 0.05);
        sl.playSound(null, target.blockPosition(), SoundEvents.ILLUSIONER_CAST_SPELL,
                SoundSource.HOSTILE, 0.8f, 1.3f);
        instance.setCooldown(mode, COOLDOWN);
    }

    /** Make {@code target} dream: a player is sent to the Inner World, a mob
     *  is frozen. Returns false when the target cannot be made to dream. */
    public static boolean dream(LivingEntity target) {
        if (target instanceof ServerPlayer p) {
            // Refused when BodyAPI.hasBody is true or hasFleshBody is false. In either case
            // nothing is applied.
            if (BodyAPI.hasBody(p)
                    || !BodyAPI.hasFleshBody(p)) return false;
            // leave the body asleep where it stood
            BodyAPI.leaveBody(p, BodyEntity.Posture.SLEEP, "sedated");
            // Sedation shows its icon. The confusion is hidden, with no particles or icon.
            p.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, DREAM_TICKS, 0, false, false, true));
            p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, DREAM_TICKS, 0, false, false, false));
            // Absolute game time to return: a dream started at tick 1000 ends at 1800.
            p.getPersistentData().putLong("waywardcraft:return_at",
                    p.level().getGameTime() + DREAM_TICKS);
            // The teleport comes last, after the body is left and the return time is stored, so
            // all of it refers to where the player stood.
            InnerWorldHelper.teleportToInnerWorld(p);
            p.sendSystemMessage(Component.literal(
                    "A hand on your skin, and the world melts into a dream.")
                    .withStyle(ChatFormatting.DARK_PURPLE));
            return true;
        }
        if (target instanceof Mob m) {
            // The mob's AI is switched off, and the wake-up time is stored in its own key.
            m.setNoAi(true);
            m.getPersistentData().putLong("waywardcraft:mob_sleep_until",
                    m.level().getGameTime() + DREAM_TICKS);
            m.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, DREAM_TICKS, 0, false, false, true));
            return true;
        }
        // A living entity that is neither a player nor a mob cannot dream.
        return false;
    }
}
