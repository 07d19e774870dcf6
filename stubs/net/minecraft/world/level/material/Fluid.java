// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what WaywardCraft uses.
package net.minecraft.world.level.material;

public class Fluid {
    private final String name;
    private final boolean source;
    private final FluidState defaultState;

    Fluid(String name, boolean source) {
        this.name = name;
        this.source = source;
        // Just one state per fluid in this stub; Minecraft's flowing fluids have several.
        this.defaultState = new FluidState(this);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean isSame(Fluid other) {
        return other == this || (other != Fluids.EMPTY && this != Fluids.EMPTY && other.name.equals(name));
    }

    boolean isSource() {
        return source;
    }

    String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
