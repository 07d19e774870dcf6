package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.world.entity.LivingEntity;

/**
 * Astral Perception — a toggled sense with a small energy upkeep per tick. This class is only
 * the gate and the meter; the senses that depend on it read {@link #has} and {@link #isToggled}.
 */
public class AstralPerceptionAbility extends SupernaturalAbility {

    /**
     * 0.05 per tick is 1 energy per second.
     */
    private static final double ENERGY_PER_TICK = 0.05;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Running dry only switches the sense off; nothing else needs undoing.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
        }
    }

    /**
     * Whether the entity has the sense at all: angelic and demon races always do, anyone else
     * only if they hold the ability.
     */
    public static boolean has(LivingEntity entity) {
        // Angelic and demon races count even without holding the ability. They still read false
        // from isToggled unless they hold it and have it switched on.
        if (RaceUtil.isAngelicRace(entity) || RaceUtil.isDemonRace(entity)) return true;
        return AbilityAPI.getAbilitiesFrom(entity)
                .getAbility(WaywardAbilities.ASTRAL_PERCEPTION.get())
                .isPresent();
    }

    /** Whether the entity holds the ability and has it switched on. */
    public static boolean isToggled(LivingEntity entity) {
        // An entity without the ability reads as not toggled.
        return AbilityAPI.getAbilitiesFrom(entity)
                .getAbility(WaywardAbilities.ASTRAL_PERCEPTION.get())
                .map(SupernaturalAbilityInstance::isToggled)
                .orElse(false);
    }
}
