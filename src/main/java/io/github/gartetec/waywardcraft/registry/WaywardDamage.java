package io.github.gartetec.waywardcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Custom {@link DamageType} keys.
 *
 * <ul>
 *   <li>{@link #RADIATION} — radiation damage.</li>
 *   <li>{@link #POPPY} — the {@link io.github.gartetec.waywardcraft.effect.PoppyEffect} damage.</li>
 * </ul>
 */
public final class WaywardDamage {
    private WaywardDamage() {}

    /** Radiation damage. */
    public static final ResourceKey<DamageType> RADIATION = key("radiation");

    /** Poppy-poison damage. */
    public static final ResourceKey<DamageType> POPPY = key("poppy");

    /**
     * The key only names an entry in the data-driven damage type registry; it resolves only when a
     * damage type with id waywardcraft:<path> is loaded.
     */
    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.create(Registries.DAMAGE_TYPE,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", path));
    }
}
