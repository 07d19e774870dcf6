/*
 * Silences sound on the client while the local player has the Deaf effect. Each sound play event
 * has its sound set to null, and the tick handler stops every playing sound on the first tick the
 * effect is seen.
 */
package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client half of Deafness: play no sound while the effect runs, and halt
 * whatever was already playing the moment it lands.
 */
public final class DeafClient {

    private static boolean wasDeaf;

    private DeafClient() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(DeafClient::onSound);
        NeoForge.EVENT_BUS.addListener(DeafClient::onTick);
    }

    private static boolean deaf() {
        LocalPlayer player = Minecraft.getInstance().player;
        // No player counts as not deaf, so sounds play normally outside a world.
        return player != null && player.hasEffect(WaywardEffects.DEAF);
    }

    private static void onSound(PlaySoundEvent event) {
        if (deaf()) {
            event.setSound(null);
        }
    }

    private static void onTick(ClientTickEvent.Post event) {
        boolean now = deaf();
        // Through wasDeaf, stop() runs only on the tick the effect first appears; after that,
        // onSound blocks new sounds.
        if (now && !wasDeaf) {
            Minecraft.getInstance().getSoundManager().stop();
        }
        wasDeaf = now;
    }
}
