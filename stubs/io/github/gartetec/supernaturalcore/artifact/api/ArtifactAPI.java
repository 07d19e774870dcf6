// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.artifact.api.ArtifactAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.artifact.api;

import io.github.gartetec.supernaturalcore.registry.SupernaturalRegistry;

public final class ArtifactAPI {
    private ArtifactAPI() {}

    private static final SupernaturalRegistry<SupernaturalArtifact> REGISTRY = new SupernaturalRegistry<>("artifact");

    public static SupernaturalRegistry<SupernaturalArtifact> getArtifactRegistry() {
        return REGISTRY;
    }
}
