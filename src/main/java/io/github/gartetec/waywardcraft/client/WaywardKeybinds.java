/*
 * Declares the mod's key mappings and polls the status key each client tick. registerKeyMappings
 * hands the status key, the three active-slot keys and AimHud's aim key to the registration event.
 * The handler only runs after init has put an instance on the NeoForge game bus. Each status-key
 * press opens the Patchouli journal when Patchouli is loaded, and the built-in status screen
 * otherwise.
 */
package io.github.gartetec.waywardcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.gartetec.waywardcraft.client.journal.JournalPages;
import io.github.gartetec.waywardcraft.client.screen.StatusScreen;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mod's default keybinds. They only set defaults: every one of them is in the mod's
 * Controls category and can be rebound from there.
 */
public final class WaywardKeybinds {
    /**
     * Private, but init still creates one instance, because the tick handler is an instance method
     * and the bus needs an object to call it on.
     */
    private WaywardKeybinds() {
    }

    public static final KeyMapping STATUS_MENU = new KeyMapping(
            "key.waywardcraft.status_menu", InputConstants.Type.KEYSYM, InputConstants.KEY_B,
            "key.categories.waywardcraft");

    /**
     * Array order is slot order: index 0 is the first slot, on Z by default.
     */
    public static final KeyMapping[] ACTIVE_SLOTS = {
            new KeyMapping("key.waywardcraft.active_1", InputConstants.Type.KEYSYM, InputConstants.KEY_Z,
                    "key.categories.waywardcraft"),
            new KeyMapping("key.waywardcraft.active_2", InputConstants.Type.KEYSYM, InputConstants.KEY_X,
                    "key.categories.waywardcraft"),
            new KeyMapping("key.waywardcraft.active_3", InputConstants.Type.KEYSYM, InputConstants.KEY_C,
                    "key.categories.waywardcraft"),
    };

    public static void init() {
        NeoForge.EVENT_BUS.register(new WaywardKeybinds());
    }

    /**
     * Registers every mapping shown in the mod's Controls category, including the aim key that
     * AimHud owns.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(STATUS_MENU);
        for (KeyMapping slot : ACTIVE_SLOTS) {
            event.register(slot);
        }
        event.register(AimHud.AIM);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        // The loop drains every queued press, so two presses in one tick open the screen twice
        // rather than leaving one for the next tick.
        while (STATUS_MENU.consumeClick()) {
            // The Status screen is the fallback when Patchouli isn't loaded.
            if (ModList.get().isLoaded("patchouli")) {
                JournalPages.open();
            } else {
                Minecraft.getInstance().setScreen(new StatusScreen());
            }
        }
    }
}
