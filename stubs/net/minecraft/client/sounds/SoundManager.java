// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only what WaywardCraft uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * No audio: a sound played goes through PlaySoundEvent (which may silence it) and, if still
 * there, is kept in the list of playing sounds until stop().
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        PlaySoundEvent event = NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound.getLocation().getPath(), sound));
        if (event.getSound() != null) playing.add(event.getSound());
    }

    public void stop() {
        playing.clear();
    }

    public List<SoundInstance> playing() {
        return playing;
    }
}
