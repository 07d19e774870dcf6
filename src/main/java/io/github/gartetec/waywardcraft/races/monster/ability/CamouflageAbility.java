package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Camouflage toggle. Turning it on grounds a flying player outside creative
 * and spectator mode; {@link #active} reports whether it is on.
 */
public class CamouflageAbility extends SupernaturalAbility {
    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Not offered as a combat ability.
        return false;
    }

    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        // Turning it on cancels flight.
        if (entity instanceof ServerPlayer p
                && !p.isCreative() && !p.isSpectator()) {
            // Both flying and mayfly are cleared, so the player drops and cannot start flying
            // again. onUpdateAbilities sends the change to the client.
            p.getAbilities().flying = false;
            p.getAbilities().mayfly = false;
            p.onUpdateAbilities();
        }
    }

    /** Whether the entity has camouflage learned and toggled on. */
    public static boolean active(LivingEntity entity) {
        // An entity with no abilities data counts as not camouflaged.
        Abilities abilities = AbilityAPI.getAbilitiesFrom(entity);
        if (abilities == null) return false;
        // Looked up among learned abilities. If the ability is not learned, the result is null and
        // this returns false.
        SupernaturalAbilityInstance inst = abilities.getLearnedAbilities()
                .get(WaywardAbilities.CAMOUFLAGE.get().getRegistryName());
        return inst != null && inst.isToggled();
    }
}
