// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.energy.EnergyAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.energy;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.world.entity.LivingEntity;

public final class EnergyAPI {
    private EnergyAPI() {}

    public static EnergyStorage getEnergyFrom(LivingEntity entity) {
        if (entity == null) return null;
        return CoreAttachments.get(entity, CoreAttachments.ENERGY);
    }

    public static double getEnergy(LivingEntity entity) {
        return getEnergyFrom(entity).getEnergy();
    }

    /** The MAX_ENERGY attribute value. */
    public static double getMaxEnergy(LivingEntity entity) {
        return SupernaturalAttributes.value(entity, SupernaturalAttributes.MAX_ENERGY, SupernaturalAttributes.DEFAULT_MAX_ENERGY);
    }

    public static boolean hasEnergy(LivingEntity entity, double amount) {
        return getEnergy(entity) >= amount;
    }

    /** Takes the amount only if there is enough. */
    public static boolean tryConsume(LivingEntity entity, double amount) {
        EnergyStorage s = getEnergyFrom(entity);
        if (s.getEnergy() < amount) return false;
        s.setEnergy(s.getEnergy() - amount);
        return true;
    }
}
