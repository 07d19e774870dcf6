/*
 * Turns a server-side player into the configured animal through the morph service and speeds them
 * up while the toggle is held. Toggling on applies the shape and a transient movement-speed
 * modifier, and onTick then drains energy each server tick. When energy runs out, the toggle is
 * switched off and the same onToggleOff cleanup runs that toggling off or forgetting the ability
 * uses. The speedId field is the shared key that lets the remove step find the modifier the add
 * step created, and puff marks both transitions with particles and a sound.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A toggle that gives the wearer the shape of an animal (via the morph system)
 * and a speed bonus, draining energy every tick while it is held.
 *
 * <p>Construct with the animal's id and the speed bonus for the form.
 */
public class AnimalFormAbility extends SupernaturalAbility {
    /** Energy drained each tick while the form is held (0.5 per second). */
    private static final double ENERGY_PER_TICK = 0.025;

    private final ResourceLocation animal;
    /**
     * Applied with ADD_MULTIPLIED_TOTAL, so the final speed is multiplied by one plus this value:
     * a bonus of 0.3 makes a speed of 0.1 into 0.13.
     */
    private final double speedBonus;
    /**
     * Built from the animal's path, so an animal with path "wolf" gets the id
     * waywardcraft:wolf_form_speed, and forms for animals with different paths get different
     * modifiers.
     */
    private final ResourceLocation speedId;

    public AnimalFormAbility(ResourceLocation animal, double speedBonus) {
        this.animal = animal;
        this.speedBonus = speedBonus;
        this.speedId = ResourceLocation.fromNamespaceAndPath("waywardcraft",
                animal.getPath() + "_form_speed");
    }

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Only one tick's worth is required, so a player holding 0.03 energy can switch the form
        // on and will lose it on the next tick.
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK;
    }

    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        // Client-side calls and non-player entities return here without touching the shape or the
        // speed.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        if (PossessionAPI.isPossessing(player)) {
            player.displayClientMessage(Component.literal("Not while you wear someone else."), true);
            // Turning the toggle back off keeps canTick from draining energy for a form that was
            // never applied.
            instance.setToggled(false);
            return;
        }
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", animal.toString());
        MimicShapeService.applyEntityShape(player, animal, 0, nbt);
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // The hasModifier check stops a second toggle-on from adding a duplicate id, which vanilla
        // attribute code rejects. Being transient, the modifier is not written with the player's
        // saved attributes.
        if (speed != null && !speed.hasModifier(speedId)) {
            speed.addTransientModifier(new AttributeModifier(
                    speedId, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        puff(player);
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // Clear the shape only when one is set and the player is not possessing someone.
        if (MimicShapeService.currentShape(player) != null && !PossessionAPI.isPossessing(player)) {
            MimicShapeService.clearShape(player);
        }
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        // removeModifier by id does nothing when the modifier is absent, so this also runs cleanly
        // after a toggle-on that was refused.
        if (speed != null) {
            speed.removeModifier(speedId);
        }
        puff(player);
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // A failed tryConsume ends the form on the tick the energy ran out, using the same path as
        // a manual toggle-off.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
            onToggleOff(instance, entity, 0);
        }
    }

    public void onForgetAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Forgetting the ability while the form is held runs the cleanup, so the shape and speed
        // do not outlast the ability.
        if (instance.isToggled()) {
            onToggleOff(instance, entity, 0);
        }
    }

    private static void puff(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            // Twenty poof particles rise from about chest height, 0.8 above the feet, and spread
            // 0.4 by 0.5 by 0.4 blocks.
            sl.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.8,
                    player.getZ(), 20, 0.4, 0.5, 0.4, 0.02);
        }
        // A null player argument plays the sound to everyone nearby, the user included.
        player.level().playSound(null, player.blockPosition(), SoundEvents.WOLF_SHAKE,
                SoundSource.PLAYERS, 0.8f, 0.9f);
    }
}
