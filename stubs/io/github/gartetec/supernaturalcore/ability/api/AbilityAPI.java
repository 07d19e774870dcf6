// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.ability.api.AbilityAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.ability.api;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.registry.SupernaturalRegistry;

import net.minecraft.world.entity.LivingEntity;

public final class AbilityAPI {
    private AbilityAPI() {}

    private static final SupernaturalRegistry<SupernaturalAbility> REGISTRY = new SupernaturalRegistry<>("ability");

    public static SupernaturalRegistry<SupernaturalAbility> getAbilityRegistry() {
        return REGISTRY;
    }

    /** The entity's learned abilities (created empty when absent). */
    public static Abilities getAbilitiesFrom(LivingEntity entity) {
        if (entity == null) return null;
        return CoreAttachments.get(entity, CoreAttachments.ABILITIES);
    }
}
