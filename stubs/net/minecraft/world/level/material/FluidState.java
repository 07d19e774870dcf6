// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what WaywardCraft uses.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

/**
 * Unlike Minecraft's FluidState, this holds only its fluid, with no amount or falling property.
 */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY;
    }

    public boolean isSource() {
        return fluid.isSource();
    }

    public boolean is(TagKey<Fluid> tag) {
        return BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag);
    }

    public boolean is(Fluid other) {
        return fluid == other;
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
