// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what WaywardCraft uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();
}
