// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.ability.api;

import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * A registered power: a stateless singleton under an id. Per-entity state lives in the
 * SupernaturalAbilityInstance; the core calls the hooks from key presses (C2SAbilityActionPayload),
 * the entity tick and MobCombatBrain.
 */
public abstract class SupernaturalAbility implements RegistrySupplier.Named {
    /** UI grouping, in this order. */
    public enum Category { SPECIES, MAGIC, SPECIAL }

    /** What a mob uses the ability for. */
    public enum CombatRole { ATTACK, CONTROL, MOVEMENT, BUFF }

    private ResourceLocation registryName;

    public SupernaturalAbility() {}

    @Override
    public void setRegistryName(ResourceLocation id) {
        this.registryName = id;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    /** Translated from {@code <ns>.ability.<path>}; null before registration. */
    public Component getName() {
        return registryName == null ? null
                : Component.translatable(registryName.getNamespace() + ".ability." + registryName.getPath());
    }

    public Component getDescription() {
        return registryName == null ? null
                : Component.translatable(registryName.getNamespace() + ".ability." + registryName.getPath() + ".description");
    }

    public Category getCategory() {
        return Category.SPECIAL;
    }

    public boolean isBindable() {
        return true;
    }

    public int getMaxMastery() {
        return 0;
    }

    /** Number of modes; the modulus when a mode is cycled. */
    public int getModes(SupernaturalAbilityInstance instance) {
        return 1;
    }

    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {}

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    /** Called each tick the key stays down; false ends the hold. */
    public boolean onHeld(SupernaturalAbilityInstance instance, LivingEntity entity, int heldTicks) {
        return true;
    }

    public void onRelease(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    /** Longest hold in ticks. */
    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 1;
    }

    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {}

    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {}

    /** Called when the ability is forgotten; the core does not also call onToggleOff. */
    public void onForgetAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {}

    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 4.0;
    }

    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return CombatRole.ATTACK;
    }
}
