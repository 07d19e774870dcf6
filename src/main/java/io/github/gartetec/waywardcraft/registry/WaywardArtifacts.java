/*
 * Registers the mod's artifacts through a deferred register in the "waywardcraft" namespace.
 * Currently this is only the angel blade, whose artifact type grants no abilities.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.artifact.api.ArtifactAPI;
import io.github.gartetec.supernaturalcore.artifact.api.ArtifactInstance;
import io.github.gartetec.supernaturalcore.artifact.api.SupernaturalArtifact;
import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;
import io.github.gartetec.supernaturalcore.registry.SupernaturalDeferredRegister;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * All WaywardCraft artifacts.
 */
public final class WaywardArtifacts {

    private WaywardArtifacts() {}

    public static final SupernaturalDeferredRegister<SupernaturalArtifact> ARTIFACTS =
            SupernaturalDeferredRegister.create(ArtifactAPI.getArtifactRegistry(), "waywardcraft");

    public static final RegistrySupplier<SupernaturalArtifact> ANGEL_BLADE =
            ARTIFACTS.register("angel_blade", AngelBladeArtifact::new);

    /**
     * The artifact type is private and is only reached through ANGEL_BLADE's supplier. The
     * angel_blade id is bound to it by its constructor reference.
     */
    private static class AngelBladeArtifact extends SupernaturalArtifact {
        // Angel Blade grants no abilities.
        public List<SupernaturalAbility> getGrantedAbilities(ArtifactInstance instance, LivingEntity entity) {
            // For any instance and entity, this returns an empty, unmodifiable list.
            return List.of();
        }
    }

    /**
     * The body is empty, but calling init() still triggers class initialization, which runs the
     * ANGEL_BLADE registration.
     */
    public static void init() {}
}
