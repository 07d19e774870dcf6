// Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder: only what WaywardCraft uses.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
