package io.github.gartetec.waywardcraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindData;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.network.C2SKeybindPayload;
import io.github.gartetec.supernaturalcore.network.ClientNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side handler for ability keybind activation.
 *
 * <p>Polls keybind states each client tick and sends action payloads
 * to the server when a keybind is pressed or released.
 *
 * <p><b>Activation modes:</b>
 * <ul>
 *   <li><b>Press</b> — for non-toggleable abilities: sends the press payload on
 *       key-down and the release payload on key-up.</li>
 *   <li><b>Toggle</b> — for toggleable abilities: sends a single toggle
 *       payload on key-down; the release is swallowed.</li>
 * </ul>
 *
 * <p><b>Ability gate:</b> all activation goes through
 * {@link SupernaturalAbilityInstance#canActivateAbility} before a payload
 * is sent.
 *
 * <p>Alt + number keys and Alt + mouse scroll switch the active preset.
 */
public final class AbilityKeybindHandler {

    // -----------------------------------------------------------------------
    // State tracking
    // -----------------------------------------------------------------------

    /** Previous frame's down-state for each active slot. */
    private static final boolean[] WAS_DOWN = new boolean[3];

    /**
     * Previous frame's down-state for the Alt+1-9 preset hotkeys.
     * Index 0–8 correspond to keys 1–9; index 9 is unused.
     */
    private static final boolean[] WAS_NUM_DOWN = new boolean[10];

    // -----------------------------------------------------------------------
    // Singleton
    // -----------------------------------------------------------------------

    private static AbilityKeybindHandler INSTANCE;

    public static void init() {
        // Guarded so repeated init calls do not register the handler twice and double every
        // payload.
        if (INSTANCE == null) {
            INSTANCE = new AbilityKeybindHandler();
            NeoForge.EVENT_BUS.register(INSTANCE);
        }
    }

    private AbilityKeybindHandler() {}

    // -----------------------------------------------------------------------
    // Tick polling
    // -----------------------------------------------------------------------

    /**
     * Whether the slot corresponding to {@link WaywardKeybinds#ACTIVE_SLOTS}[i]
     * was toggled (vs. pressed) in the most recent key-down frame.
     * Used to decide whether to send a key-up payload or swallow the release.
     */
    private static final boolean[] WAS_TOGGLE = new boolean[3];

    /**
     * Send the correct activation payload for an ability based on its
     * toggleable status.  For toggleable abilities sends a single
     * toggle action; for non-toggleable abilities sends a
     * press action.
     *
     * @return {@code true} if the activation was sent as a toggle
     */
    private static boolean sendActivation(Minecraft mc, ResourceLocation abilityId,
                                           int slot, int mode) {
        SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(abilityId);
        // Every false return, including a refused activation, means key-up sends the release
        // payload (action 1).
        if (ability == null) return false;

        SupernaturalAbilityInstance instance = AbilityAPI.getAbilitiesFrom(mc.player)
                .getAbility(ability).orElse(null);
        if (instance == null) return false;

        if (!instance.canActivateAbility(mc.player)) return false;

        // Action codes used here: 2 toggles, 0 presses, 1 releases.
        if (instance.canBeToggled(mc.player)) {
            // Toggleable — sent once, no release follows.
            ClientNetwork.sendToServer(
                    new C2SAbilityActionPayload(abilityId, 2, slot, mode));
            showFeedback(mc, abilityId, instance, true);
            // True makes onClientTick swallow the matching key-up.
            return true;
        } else {
            // Non-toggleable — press now, release on key-up.
            ClientNetwork.sendToServer(
                    new C2SAbilityActionPayload(abilityId, 0, slot, mode));
            showFeedback(mc, abilityId, instance, false);
            return false;
        }
    }

    private static void showFeedback(Minecraft mc, ResourceLocation abilityId,
                                      SupernaturalAbilityInstance instance, boolean toggle) {
        // Falls back to the id path when the ability has no display name.
        String name = instance.getAbility().getName() != null
                ? instance.getAbility().getName().getString()
                : abilityId.getPath();
        if (toggle) {
            // True shows the text above the hotbar rather than in chat.
            mc.player.displayClientMessage(Component.literal("Toggled: " + name), true);
        } else {
            mc.player.displayClientMessage(Component.literal("Activated: " + name), true);
        }
    }

    /** Whether either Alt key is currently held. */
    private static boolean isAltDown(Minecraft mc) {
        long handle = mc.getWindow().getWindow();
        return InputConstants.isKeyDown(handle, InputConstants.KEY_LALT)
                || InputConstants.isKeyDown(handle, InputConstants.KEY_RALT);
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();

        if (mc.player == null) return;
        // While a screen is open, the down-states are not updated. A key released behind a screen
        // sends its release on the first tick after the screen closes.
        if (mc.screen != null) return;

        KeybindData data = KeybindAPI.getDataFrom(mc.player);
        // Returning here also leaves WAS_DOWN stale until data is available.
        if (data == null) return;

        // ── Individual ability activation (normal press / release) ──────
        for (int slot = 0; slot < WaywardKeybinds.ACTIVE_SLOTS.length; slot++) {
            boolean down = WaywardKeybinds.ACTIVE_SLOTS[slot].isDown();
            // Only press and release edges act; holding a key for many ticks does nothing more.
            if (down != WAS_DOWN[slot]) {
                // This is updated even for an empty slot, so binding an ability while its key is
                // held fires nothing until the next press.
                WAS_DOWN[slot] = down;

                ResourceLocation ability = data.getSlotAbility(slot);
                // An empty slot sends no payload on either edge.
                if (ability != null) {
                    int mode = data.getMode(ability);
                    if (down) {
                        // ── KEY DOWN ────────────────────────────────────────
                        if (isAltDown(mc)) {
                            // Alt + slot sends a keybind action for the slot
                            // instead of activating the ability.
                            ClientNetwork.sendToServer(
                                    new C2SKeybindPayload(1, slot, 0, ability));
                            WAS_TOGGLE[slot] = false;
                        } else {
                            // Normal press → send activation.
                            WAS_TOGGLE[slot] = sendActivation(mc, ability, slot, mode);
                        }
                    } else if (WAS_TOGGLE[slot]) {
                        // ── KEY UP ──────────────────────────────────────────
                        // Was a toggle, no payload needed on release.
                        WAS_TOGGLE[slot] = false;
                    } else {
                        // Was press-and-hold, send the release.
                        ClientNetwork.sendToServer(
                                new C2SAbilityActionPayload(ability,
                                        1, slot, mode));
                    }
                }
            }
        }

        // ── Preset hotkeys: Alt+1-9 (instant select, no key-up) ──
        if (isAltDown(mc)) {
            // Only indices 0–8 are used, so index 9 of WAS_NUM_DOWN is never set.
            for (int preset = 0; preset < 9; preset++) {
                int key = InputConstants.KEY_1 + preset; // 49–57
                boolean down = InputConstants.isKeyDown(mc.getWindow().getWindow(), key);
                // Fires only on the rising edge; holding Alt+number does not resend.
                if (down && !WAS_NUM_DOWN[preset]) {
                    // One-shot: switch immediately, no waiting for key-up.
                    ClientNetwork.sendToServer(
                            new C2SKeybindPayload(2,
                                    0, preset, ResourceLocation.fromNamespaceAndPath("minecraft", "empty")));
                }
                // Recorded every tick while Alt is held, so the next rising edge can be seen.
                WAS_NUM_DOWN[preset] = down;
            }
        } else {
            // Alt released — reset all number keys so next Alt-press is clean.
            for (int i = 0; i < WAS_NUM_DOWN.length; i++) WAS_NUM_DOWN[i] = false;
        }

    }

    // ── Alt + mouse scroll — cycle through the nine presets ──────────────
    @SubscribeEvent
    public void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (!isAltDown(mc)) return;

        KeybindData data = KeybindAPI.getDataFrom(mc.player);
        if (data == null) return;

        int current = data.getActivePreset();
        // Scrolling down moves forward and anything else moves back, wrapping over nine presets: 8
        // goes to 0, and 0 goes to floorMod(-1, 9) = 8. A zero delta counts as back.
        int next = Math.floorMod(current + (event.getScrollDeltaY() < 0 ? 1 : -1), 9);

        ClientNetwork.sendToServer(new C2SKeybindPayload(2,
                0, next, ResourceLocation.fromNamespaceAndPath("minecraft", "empty")));
        // Cancelling stops the same scroll from also changing the hotbar selection.
        event.setCanceled(true);
    }
}
