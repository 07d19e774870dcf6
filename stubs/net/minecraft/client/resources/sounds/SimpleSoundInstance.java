// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SimpleSoundInstance: only what WaywardCraft uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/** A sound to play: which, where from, how loud and at what pitch. */
public class SimpleSoundInstance implements SoundInstance {
    /**
     * Unlike Minecraft's class, this stub keeps only the id, source, volume and pitch, with no
     * position, looping, delay or attenuation.
     */
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return forUI(sound, pitch, 0.25F);
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.getLocation(), SoundSource.MASTER, volume, pitch);
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public SoundSource getSource() {
        return source;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public float getPitch() {
        return pitch;
    }
}
