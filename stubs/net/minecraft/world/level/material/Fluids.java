// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what WaywardCraft uses.
package net.minecraft.world.level.material;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

/** The vanilla fluids, put into BuiltInRegistries.FLUID (with the water and lava tags) when this class loads. */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid("empty", false));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid("water", false));
    public static final Fluid WATER = register("water", new Fluid("water", true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid("lava", false));
    public static final Fluid LAVA = register("lava", new Fluid("lava", true));

    static {
        // Minecraft fills the water and lava tags from data packs; this stub binds them once,
        // here.
        BuiltInRegistries.FLUID.bindTags(Map.of(
                FluidTags.WATER, List.of(holder(WATER), holder(FLOWING_WATER)),
                FluidTags.LAVA, List.of(holder(LAVA), holder(FLOWING_LAVA))));
    }

    private static Holder<Fluid> holder(Fluid fluid) {
        return BuiltInRegistries.FLUID.wrapAsHolder(fluid);
    }

    private static Fluid register(String name, Fluid fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), fluid);
    }
}
