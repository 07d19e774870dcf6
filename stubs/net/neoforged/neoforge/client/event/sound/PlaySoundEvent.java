// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.bus.api.Event;
import org.jetbrains.annotations.Nullable;

/** Posted when the client is about to play a sound; setting it to null silences it. */
public class PlaySoundEvent extends Event {
    private final String name;
    private final SoundInstance originalSound;
    @Nullable private SoundInstance sound;

    public PlaySoundEvent(String name, SoundInstance sound) {
        this.name = name;
        this.originalSound = sound;
        this.sound = sound;
    }

    public String getName() {
        return name;
    }

    public SoundInstance getOriginalSound() {
        return originalSound;
    }

    @Nullable
    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(@Nullable SoundInstance sound) {
        this.sound = sound;
    }
}
