// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: only what WaywardCraft uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location); }

    public ResourceLocation getLocation() { return location; }

    /** How far the sound carries at the given volume, as the game computes it for variable-range sounds. */
    public float getRange(float volume) { return volume > 1.0F ? 16.0F * volume : 16.0F; }

    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
