package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.spell.AstralProjection;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Phasing — a toggled SPECIES power for ghosts. While on it drains energy each tick and
 * switches itself off when energy runs out or the ghost is in the Free Realm; the
 * phasing state itself is read through {@link PhasingHelper}.
 */
public class PhasingAbility extends SupernaturalAbility {

    /**
     * At a multiplier of 1, this is 2 energy per second.
     */
    private static final double ENERGY_PER_TICK = 0.10;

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

    /**
     * Both hooks stay empty because PhasingHelper reads the toggled flag itself. There is nothing
     * to set up or tear down.
     */
    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int slot) {
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int slot) {
    }

    /**
     * Only server players get the refusal message. Any other entity is refused silently.
     */
    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // No phasing in the Free Realm.
        if (GhostUtil.isInFreeRealm(entity)) {
            if (entity instanceof ServerPlayer sp) {
                sp.displayClientMessage(Component.literal("You are solid here. The walls are walls.")
                        .withStyle(ChatFormatting.RED), true);
            }
            return false;
        }
        return super.canActivateAbility(instance, entity);
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Backstop for the canActivateAbility gate above.
        if (GhostUtil.isInFreeRealm(entity)) {
            instance.setToggled(false);
            return;
        }
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK * AstralProjection.costMultiplier(entity))) {
            // Once off, PhasingHelper reports false from the next check onward.
            instance.setToggled(false);
        }
    }

    /**
     * Same multiplied cost as onTick.
     */
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK * AstralProjection.costMultiplier(entity);
    }
}
