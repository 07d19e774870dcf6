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
    public static final VillagerProfession NONE = new VillagerProfession("none", h -> false, h -> false, ImmutableSet.of(), ImmutableSet.of(), null);
    public static final VillagerProfession LIBRARIAN = new VillagerProfession("librarian",
            h -> h.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.LIBRARIAN),
            h -> h.is(net.minecraft.world.entity.ai.village.poi.PoiTypes.LIBRARIAN), ImmutableSet.of(), ImmutableSet.of(), null);

    @Override
    public String toString() { return name; }
}
