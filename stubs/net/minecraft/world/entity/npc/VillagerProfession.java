// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerProfession: only what WaywardCraft uses.
package net.minecraft.world.entity.npc;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import com.google.common.collect.ImmutableSet;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.sounds.SoundEvent;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> heldJobSite, Predicate<Holder<PoiType>> acquirableJobSite,
                                 ImmutableSet<Item> requestedItems, ImmutableSet<Block> secondaryPoi, @Nullable SoundEvent workSound) {
    public static final VillagerProfession NONE = register(new VillagerProfession("none", h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null));
    /**
     * Only none and librarian are registered in this stub, of Minecraft's many professions. The
     * librarian's work sound is null here, while Minecraft gives it the librarian work sound.
     */
    public static final VillagerProfession LIBRARIAN = register(new VillagerProfession("librarian",
            h -> h.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.LIBRARIAN),
            h -> h.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.LIBRARIAN), ImmutableSet.of(), ImmutableSet.of(), null));

    /** Vanilla's professions are in BuiltInRegistries.VILLAGER_PROFESSION from when this class loads. */
    private static VillagerProfession register(VillagerProfession profession) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.VILLAGER_PROFESSION,
                net.minecraft.resources.ResourceLocation.withDefaultNamespace(profession.name()), profession);
    }

    @Override
    public String toString() { return name; }
}
