// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what WaywardCraft uses.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, range, true); }

    public ResourceLocation getLocation() { return location; }

    public float getRange(float volume) { return newSystem ? range : (volume > 1.0F ? 16.0F * volume : 16.0F); }

    public Optional<Float> fixedRange() { return newSystem ? Optional.of(range) : Optional.empty(); }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
