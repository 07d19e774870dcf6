// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.grace.GraceAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.grace;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class GraceAPI {
    private GraceAPI() {}

    public static GraceStorage getGraceFrom(LivingEntity entity) {
        if (entity == null) return null;
        return CoreAttachments.get(entity, CoreAttachments.GRACE);
    }

    static double attr(LivingEntity entity, Holder<Attribute> attribute) {
        return SupernaturalAttributes.value(entity, attribute, 0.0);
    }

    /** GRACE_DISABLED above zero (Grace Deprived) blocks use and regeneration. */
    public static boolean isDisabled(LivingEntity entity) {
        return attr(entity, SupernaturalAttributes.GRACE_DISABLED) > 0;
    }

    public static double getGrace(LivingEntity entity) {
        return getGraceFrom(entity).getGrace();
    }

    /** The MAX_GRACE attribute value. */
    public static double getRawMaxGrace(LivingEntity entity) {
        return SupernaturalAttributes.value(entity, SupernaturalAttributes.MAX_GRACE, SupernaturalAttributes.DEFAULT_MAX_GRACE);
    }

    /** The effective maximum: raw maximum minus damaged grace, never below zero. */
    public static double getMaxGrace(LivingEntity entity) {
        return Math.max(0, getRawMaxGrace(entity) - getGraceFrom(entity).getDamaged());
    }

    public static boolean hasGrace(LivingEntity entity, double amount) {
        return !isDisabled(entity) && getGrace(entity) >= amount;
    }

    public static boolean tryConsume(LivingEntity entity, double amount) {
        if (!hasGrace(entity, amount)) return false;
        GraceStorage s = getGraceFrom(entity);
        s.setGrace(s.getGrace() - amount);
        return true;
    }

    /** Adds grace, clamped to the effective maximum. */
    public static void addGrace(LivingEntity entity, double amount) {
        GraceStorage s = getGraceFrom(entity);
        s.setGrace(s.getGrace() + amount);
    }

    public static double getDamagedGrace(LivingEntity entity) {
        return getGraceFrom(entity).getDamaged();
    }

    public static void setDamagedGrace(LivingEntity entity, double value) {
        getGraceFrom(entity).setDamaged(value);
    }

    public static void addDamagedGrace(LivingEntity entity, double amount) {
        GraceStorage s = getGraceFrom(entity);
        s.setDamaged(s.getDamaged() + amount);
    }

    /** Heals damaged grace, not below zero. */
    public static void healDamagedGrace(LivingEntity entity, double amount) {
        GraceStorage s = getGraceFrom(entity);
        double d = s.getDamaged();
        if (d <= 0) return;
        s.setDamaged(Math.max(0, d - amount));
    }
}
