// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.race.api.RaceAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.race.api;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.registry.SupernaturalRegistry;

import net.minecraft.world.entity.LivingEntity;

public final class RaceAPI {
    private RaceAPI() {}

    private static final SupernaturalRegistry<SupernaturalRace> REGISTRY = new SupernaturalRegistry<>("race");

    public static SupernaturalRegistry<SupernaturalRace> getRaceRegistry() {
        return REGISTRY;
    }

    /** The entity's race holder (empty until a race is set). */
    public static RaceHolder getRaceFrom(LivingEntity entity) {
        return CoreAttachments.get(entity, CoreAttachments.RACE);
    }
}
