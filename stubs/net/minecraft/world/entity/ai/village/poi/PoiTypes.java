// Stand-in for Minecraft's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The job-site kinds, put into BuiltInRegistries.POINT_OF_INTEREST_TYPE when this class loads. */
public class PoiTypes {
    public static final ResourceKey<PoiType> LIBRARIAN = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE,
            ResourceLocation.withDefaultNamespace("librarian"));

    static {
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, LIBRARIAN,
                new PoiType(Set.copyOf(Blocks.LECTERN.getStateDefinition().getPossibleStates()), 1, 1));
    }

    /** The job-site kind a block state is, if any. */
    public static Optional<Holder<PoiType>> forState(BlockState state) {
        return BuiltInRegistries.POINT_OF_INTEREST_TYPE.holders().filter(h -> h.value().is(state)).findFirst().map(h -> h);
    }
}
