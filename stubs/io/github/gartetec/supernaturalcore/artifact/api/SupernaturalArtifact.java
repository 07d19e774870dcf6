// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.artifact.api.SupernaturalArtifact: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.artifact.api;

import java.util.List;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** A registered artifact: an item-borne power that may grant abilities while held. */
public abstract class SupernaturalArtifact implements RegistrySupplier.Named {
    private ResourceLocation registryName;

    public SupernaturalArtifact() {}

    @Override
    public void setRegistryName(ResourceLocation id) {
        this.registryName = id;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public List<SupernaturalAbility> getGrantedAbilities(ArtifactInstance instance, LivingEntity entity) {
        return List.of();
    }
}
