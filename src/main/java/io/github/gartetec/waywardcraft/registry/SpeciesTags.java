package io.github.gartetec.waywardcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Species tags read by the races, monsters and spells. Their contents are data, under
 * {@code data/waywardcraft/tags/}; loading the class is all the setup there is.
 */
public final class SpeciesTags {
    /** Mobs that count as people: fed on, bitten, worn as a shape, taken as a vessel. */
    public static final TagKey<EntityType<?>> HUMANLIKE = entity("humanlike");
    /** Mobs with no body, treated as ghosts. */
    public static final TagKey<EntityType<?>> NON_CORPOREAL = entity("non_corporeal");
    /** Mobs that Smite hurts as demons. */
    public static final TagKey<EntityType<?>> DEMONIC = entity("demonic");
    /** Mobs that Smite hurts as undead. */
    public static final TagKey<EntityType<?>> UNDEAD = entity("undead");
    /** Mobs a shapeshifter can wear beside the humanlike ones. */
    public static final TagKey<EntityType<?>> SHIFTABLE = entity("shiftable");
    /** Meat that monsters eat raw. */
    public static final TagKey<Item> RAW_MEAT = TagKey.create(Registries.ITEM, rl("raw_meat"));

    private SpeciesTags() {}

    private static TagKey<EntityType<?>> entity(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, rl(name));
    }

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }
}
