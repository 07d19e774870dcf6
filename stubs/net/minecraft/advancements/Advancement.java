// Stand-in for Minecraft's net.minecraft.advancements.Advancement: only what WaywardCraft uses.
package net.minecraft.advancements;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public record Advancement(Optional<ResourceLocation> parent, AdvancementRequirements requirements) {
}
