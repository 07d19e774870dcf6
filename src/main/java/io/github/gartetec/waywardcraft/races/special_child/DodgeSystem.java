package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.registry.WaywardAttributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Evasion for incoming attacks. A {@link LivingIncomingDamageEvent} roll against a
 * dodge chance (config + the victim's dodge chance attribute + registered
 * modifiers) cancels the hit and sidesteps the victim. Damage without an
 * attacker is never dodged, and damage that bypasses invulnerability is
 * untouchable.
 */
public final class DodgeSystem {

    private DodgeSystem() {
    }

    /**
     * There is no duplicate check, so registering the same modifier twice counts its bonus twice.
     */
    private static final List<Modifier> MODIFIERS = new ArrayList<>();

    /** Hard ceiling so nothing is ever unhittable. */
    private static final double CAP = 0.90;

    public static void init() {
        // Registers the class itself, so the static @SubscribeEvent handler below receives events.
        NeoForge.EVENT_BUS.register(DodgeSystem.class);
    }

    /** Register an extra dodge bonus source. */
    public static void register(Modifier modifier) {
        MODIFIERS.add(modifier);
    }

    /** Final dodge chance, capped at CAP, for this victim against this attacker. */
    public static double chance(LivingEntity victim, net.minecraft.world.entity.Entity attacker) {
        // Example: base 0.10 + attribute 0.20 + modifier 0.05 = 0.35. Any sum above 0.90 is
        // clamped, and negative bonuses can take the total to zero or below.
        double chance = WaywardConfig.dodgeBase();
        // Entities without the attribute simply skip this term.
        AttributeInstance attr = victim.getAttribute(io.github.gartetec.waywardcraft.registry.WaywardAttributes.DODGE_CHANCE);
        if (attr != null) chance += attr.getValue();
        for (Modifier m : MODIFIERS) chance += m.bonus(victim, attacker);
        return Math.min(CAP, chance);
    }

    @SubscribeEvent
    public static void onIncomingDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // The roll happens only on the server, so one result decides the hit.
        if (victim.level().isClientSide()) return;
        net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
        if (attacker == null || attacker == victim) return; // needs an attacker, never self-damage
        // Damage that bypasses invulnerability always lands.
        if (event.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return;

        double chance = chance(victim, attacker);
        // A chance of zero or less returns before any random draw. nextDouble is in [0,1), so at
        // 0.35 a roll under 0.35 dodges.
        if (chance <= 0.0 || victim.getRandom().nextDouble() >= chance) return;

        // ---- Successful dodge ----
        event.setCanceled(true);

        // Sidestep: knock sideways away from the attacker and bound a little.
        Vec3 line = victim.position().subtract(attacker.position());
        // Only the horizontal offset is used, so the sidestep never pushes up or down.
        Vec3 flat = new Vec3(line.x, 0, line.z);
        // An attacker directly above, below or inside the victim gives a near-zero vector that has
        // no usable direction, so +X is used instead.
        if (flat.lengthSqr() < 1.0E-4) flat = new Vec3(1, 0, 0);
        // Crossing with straight up gives a horizontal unit vector at right angles to the
        // attacker. The random sign picks left or right.
        Vec3 side = flat.normalize().cross(new Vec3(0, 1, 0))
                .scale(victim.getRandom().nextBoolean() ? 1.0 : -1.0);
        // Adds 0.45 sideways and 0.12 upward to the current motion rather than replacing it.
        victim.setDeltaMovement(victim.getDeltaMovement().add(side.scale(0.45)).add(0, 0.12, 0));
        // Makes the server send the new velocity to the client, so players actually move.
        victim.hurtMarked = true;

        if (victim.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.CLOUD, victim.getX(), victim.getY() + 0.3, victim.getZ(),
                    6, 0.2, 0.1, 0.2, 0.02);
            level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                    SoundSource.PLAYERS, 0.6f, 1.4f);
        }
        if (victim instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal("You slip aside.")
                    .withStyle(ChatFormatting.AQUA), true); // actionbar, no spam
        }
        if (attacker instanceof ServerPlayer ap) {
            ap.displayClientMessage(Component.literal(victim.getName().getString() + " isn't where you hit.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
        // The chance is logged as a rounded percent, so 0.35 shows as 35.
        WaywardDebug.log(WaywardDebug.SPECIES, "{} dodged {} ({}%)",
                victim.getName().getString(), attacker.getName().getString(), Math.round(chance * 100));
    }

    /** Extra dodge chance contributed by some external source. */
    @FunctionalInterface
    public interface Modifier {
        double bonus(LivingEntity victim, net.minecraft.world.entity.Entity attacker);
    }
}
