// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.artifact.api.ArtifactInstance: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.artifact.api;

import net.minecraft.world.item.ItemStack;

/** An artifact as carried by one item stack. */
public class ArtifactInstance {
    private final SupernaturalArtifact artifact;
    private final ItemStack stack;

    public ArtifactInstance(SupernaturalArtifact artifact, ItemStack stack) {
        this.artifact = artifact;
        this.stack = stack;
    }

    public SupernaturalArtifact getArtifact() {
        return artifact;
    }

    public ItemStack getStack() {
        return stack;
    }
}
