// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.soul.SoulAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.soul;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.world.entity.LivingEntity;

public final class SoulAPI {
    private SoulAPI() {}

    public static SoulStorage getSoulFrom(LivingEntity entity) {
        return CoreAttachments.get(entity, CoreAttachments.SOUL);
    }

    public static double getSoul(LivingEntity entity) {
        return getSoulFrom(entity).getSoul();
    }

    /** The MAX_SOUL attribute value (zero or less: the entity has no soul to draw on). */
    public static double getMaxSoul(LivingEntity entity) {
        return SupernaturalAttributes.value(entity, SupernaturalAttributes.MAX_SOUL, SupernaturalAttributes.DEFAULT_MAX_SOUL);
    }

    public static boolean tryConsume(LivingEntity entity, double amount) {
        SoulStorage s = getSoulFrom(entity);
        double have = s.getSoul();
        if (have < amount) return false;
        s.setSoul(have - amount);
        return true;
    }
}
