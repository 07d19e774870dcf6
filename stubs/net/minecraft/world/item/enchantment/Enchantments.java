// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantments: only what WaywardCraft uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Enchantments {
    private Enchantments() {}

    /**
     * Only fire aspect's key is defined here, unlike the host's full set.
     */
    public static final ResourceKey<Enchantment> FIRE_ASPECT = key("fire_aspect");

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
