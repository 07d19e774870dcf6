/*
 * Drives the client through its key mappings in one booted game shared by every test: the status
 * key opens the journal screen, a bound slot key fires its ability only when no screen is open and
 * only in the preset that binds it, and the aim key picks a body part that ends up on the server.
 * Each test leaves state on the shared player, so restore() runs after each one and resets the
 * screen, race, aim and preset before the next starts.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.platform.InputConstants;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The status key, the ability slot keys (with Alt), the aim key. */
class KeyMappingTest {
    /**
     * FirstLogin.answer runs in the static block below, after this boot, so it acts on this game
     * and its player before any test does.
     */
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    /**
     * Ticks once after the resets so they reach the client, then takes the client's shown messages
     * so they don't leak into the next test's output.
     */
    @AfterEach
    void restore() {
        MC.setScreen(null);
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.HUMAN.get(), false);
        AimSystem.setAim(START.player(), null);
        // Presets are indexed from zero: the slot test's Alt+3 lands on index 2, so this puts the
        // player back on the first one.
        KeybindAPI.getDataFrom(START.player()).setActivePreset(0);
        START.run("tick 1");
        MC.player.takeShownMessages();
    }

    @Test
    void statusKeyOpensTheJournalWhoseButtonsOpenTheSkillTree() {
        // The run output names the open screen in brackets, then its buttons separated by bars;
        // the » marks the tab currently shown.
        assertEquals(List.of("[Journal] | » Species | Magic | Special | Abilities | Skill Tree | Magic Tree"),
                START.run("press key.waywardcraft.status_menu"));
        // Compared with the translated title rather than a literal, so the check holds whatever
        // language file supplies the text.
        assertTrue(START.run("click Skill Tree").get(0).startsWith("[" + Component.translatable("akosevilskilltree.skill.screen.title").getString()));
    }

    @Test
    void slotKeyActivatesTheBoundAbilityAndAltDigitPicksAPreset() {
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.DEMON.get(), false);
        START.run("tick 1");
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        // The button is matched with the leading spaces its label carries in the screen's listing.
        START.run("click   Possession");
        START.run("click Bind Slot 1");
        // Behind an open screen the key does nothing.
        assertEquals(List.of(), START.run("press key.waywardcraft.active_1"));
        MC.screen.keyPressed(InputConstants.KEY_ESCAPE, 0, 0);
        START.run("tick 1");
        // The slot key fires Possession even with no target: the refusal message comes back in the
        // output while the overlay still reports the activation.
        assertEquals(List.of("There is no body to take."), START.run("press key.waywardcraft.active_1"));
        assertEquals("Activated: Possession", MC.player.overlayMessage().getString());
        START.run("tick 1");
        // Alt + 3 switches to preset 3, where slot 1 is empty: the key sends nothing.
        InputConstants.setKeyDown(342, true);
        InputConstants.setKeyDown(InputConstants.KEY_3, true);
        // The tick runs while both keys are held, so the client's input handling sees them down
        // together.
        START.run("tick 1");
        InputConstants.setKeyDown(InputConstants.KEY_3, false);
        InputConstants.setKeyDown(342, false);
        assertEquals(2, KeybindAPI.getDataFrom(START.player()).getActivePreset());
        START.run("tick 1");
        assertEquals(List.of(), START.run("press key.waywardcraft.active_1"));
    }

    @Test
    void aimKeyPicksThePartUnderTheMarkerAndReleasingOffTheFigureClearsIt() {
        KeyMapping aim = KeyMapping.get("key.waywardcraft.aim_bodypart");
        aim.setDown(true);
        START.run("tick 1");
        // The marker is only read while a HUD frame is drawn, so a layer must render between press
        // and release for a part to be picked.
        drawHud(); // the marker starts at the figure's centre: the torso
        aim.setDown(false);
        START.run("tick 1");
        assertEquals("Aiming for the torso", MC.player.overlayMessage().getString());
        assertEquals(BodyPart.TORSO, AimSystem.aim(START.player()));
        // Released with no frame drawn: nothing hovered, so the aim is cleared on the server.
        START.run("press key.waywardcraft.aim_bodypart");
        START.run("tick 1");
        assertNull(AimSystem.aim(START.player()));
    }

    private static void drawHud() {
        // Collects every HUD layer by posting a fresh registration event on the mod bus, then
        // renders each one once into a graphics context backed by the client's buffers.
        GuiGraphics g = new GuiGraphics(MC, MC.renderBuffers().bufferSource());
        START.modBus.post(new RegisterGuiLayersEvent()).getLayers().forEach(l -> l.layer().render(g, DeltaTracker.ONE));
    }
}
