/*
 * Adds a "Become a Ghost" button to the death screen after it initialises, when the config offers
 * it, a player exists and the player's race allows a ghost (or the player has no race). Clicking
 * sends the become-ghost packet to the server and then calls respawn on the player. One instance
 * is registered on the event bus, at most once.
 */
package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.supernaturalcore.network.ClientNetwork;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.network.C2SBecomeGhostPacket;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Appends the "Become a Ghost" button to the vanilla {@link DeathScreen} when
 * the config offers it and the player's race can become a ghost.
 */
public final class DeathScreenHandler {

    private static DeathScreenHandler INSTANCE;

    public static void init() {
        // The guard keeps repeated init calls from registering a second listener, which would add
        // a duplicate button.
        if (INSTANCE == null) {
            INSTANCE = new DeathScreenHandler();
            NeoForge.EVENT_BUS.register(INSTANCE);
        }
    }

    private DeathScreenHandler() {}

    @SubscribeEvent
    public void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof DeathScreen screen)) {
            return;
        }
        if (!WaywardConfig.ghostOfferButton()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        // Only races that can become a ghost get the button.
        boolean eligible = RaceAPI.getRaceFrom(mc.player).getRace()
                .map(instance -> GhostUtil.canBecomeGhost(instance.getRace()))
                .orElse(true); // no race -> keep the button
        if (!eligible) {
            return;
        }

        // The button is 200 by 20 pixels, centred horizontally and placed 72 pixels below the
        // middle of the screen.
        Button button = Button.builder(Component.literal("Become a Ghost"), b -> {
            Minecraft m = Minecraft.getInstance();
            // The player is checked again because the click comes after init and the player may be
            // gone by then.
            if (m.player != null) {
                ClientNetwork.sendToServer(new C2SBecomeGhostPacket());
                m.player.respawn();
            }
        }).bounds(screen.width / 2 - 100, screen.height / 2 + 72, 200, 20).build();

        event.addListener(button);
    }
}
