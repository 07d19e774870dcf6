/*
 * A one-press ability that summons a HellHound to attack a chosen target. onPressed runs only on
 * the server. It picks the target first and charges energy only after a target is found. It then
 * creates, places and binds the hound, adds it to the level, plays the smoke and howl, and starts
 * the cooldown last. LIFE serves as both the hound's lifetime and the cooldown, so a new hound can
 * be called only once the previous call's time has run out. canAfford checks energy separately,
 * and canActivateAbility looks only at the cooldown.
 */
package io.github.gartetec.waywardcraft.deal;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

/**
 * Call Hound. Press: summon a bound HellHound at the user's side, aimed at what they're looking
 * at (or what they're targeting), for 60 seconds. Consumes energy; 60-second cooldown.
 */
public class HoundCallAbility extends SupernaturalAbility {

    /**
     * Used both as the reach of the look-target search and as the combat range reported to
     * callers.
     */
    private static final double RANGE = 24;
    private static final double ENERGY = 40;
    /**
     * At 20 ticks per second, 1200 ticks is 60 seconds.
     */
    private static final int LIFE = 1200;

    @Override public Category getCategory() { return Category.SPECIES; }

    @Override public boolean canActivateAbility(SupernaturalAbilityInstance a, LivingEntity u) {
        return !a.isOnCooldown(0);
    }

    public boolean canAfford(SupernaturalAbilityInstance a, LivingEntity u) {
        return EnergyAPI.getEnergy(u) >= ENERGY;
    }

    public int getMaxHeldTime(SupernaturalAbilityInstance a, LivingEntity u) { return 1; }

    @Override public boolean isCombatUsable(SupernaturalAbilityInstance a, LivingEntity u) { return true; }

    public double getCombatRange(SupernaturalAbilityInstance a, LivingEntity u) { return RANGE; }

    public void onPressed(SupernaturalAbilityInstance a, LivingEntity u, int key, int slotId) {
        if (!(u.level() instanceof ServerLevel level)) return;
        // Mobs reuse their current AI target; any other user picks whatever SpellAPI finds along
        // their view within RANGE.
        LivingEntity target = u instanceof Mob mob ? mob.getTarget()
                : SpellAPI.findLookTarget(u, RANGE);
        // With no target the press ends before any energy is spent or cooldown set; players get
        // the hint in the action bar, since the overlay flag is true.
        if (target == null) {
            if (u instanceof ServerPlayer p) {
                p.displayClientMessage(Component
                        .literal("Point the hound at something."), true);
            }
            return;
        }
        // If the user cannot pay the 40 energy, nothing is spawned and no cooldown starts.
        if (!EnergyAPI.tryConsume(u, ENERGY)) return;

        HellHoundEntity hound = WaywardEntities.HELL_HOUND.get().create(level);
        if (hound == null) return;
        // Spawn just ahead of the user, falling back to their own position.
        Vec3 spot = u.position().add(u.getLookAngle()
                .multiply(1, 0, 1).normalize().scale(1.5));
        // The candidate spot flattens the look vector to the horizontal and scales it to 1.5
        // blocks, so it stays level with the user's feet even when they look up or down; canStand
        // decides whether to keep it.
        if (!HellHoundEntity.canStand(level, spot, hound.getType())) spot = u.position();
        // The hound faces the user's yaw with zero pitch.
        hound.moveTo(spot.x, spot.y, spot.z, u.getYRot(), 0);
        hound.finalizeSpawn(level, level.getCurrentDifficultyAt(u.blockPosition()),
                MobSpawnType.MOB_SUMMONED, null);
        // The owner, target and lifetime are set before addFreshEntity, so the hound enters the
        // world already bound.
        hound.serve(u, target, LIFE);
        level.addFreshEntity(hound);

        level.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y + 0.5, spot.z,
                25, 0.4, 0.4, 0.4, 0.02);
        // A null player makes the howl audible to everyone nearby, the user included.
        level.playSound(null, u.blockPosition(), SoundEvents.WOLF_HOWL,
                SoundSource.HOSTILE, 1.5F, 0.6F);
        // The cooldown is set only on this successful path.
        a.setCooldown(slotId, LIFE);
    }
}
