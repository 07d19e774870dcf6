/*
 * Walks a new player through the first-login picker: they stay invulnerable until a species and
 * then a valid name are chosen. A repeated species choice is ignored, and a name is cleaned before
 * use.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

/** Species choice and character name, from the first login's picker and name screen. */
class RaceChoiceTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @Test
    void aNewPlayerIsHeldUntilTheyChooseASpeciesAndAName() {
        assertTrue(p.isInvulnerable()); // held by the picker since login
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        assertTrue(s.take().contains("You walk the world as a Human. Stay sharp."));
        assertTrue(RaceUtil.isHumanSpecies(p));

        PacketDistributor.sendToServer(new C2SChooseRacePayload(true)); // a re-send is ignored
        assertTrue(s.take().isEmpty());
        assertTrue(RaceUtil.isHumanSpecies(p));

        // Once cleaned, " 42 " leaves no name at all, so nothing is said and the player is still
        // held.
        PacketDistributor.sendToServer(new C2SChooseNamePayload(" 42 ", "")); // nothing left of it
        assertTrue(s.take().isEmpty());
        assertTrue(p.isInvulnerable());

        // The digit is dropped and the gap closes up, so " Ann 2-Marie " becomes "Ann-Marie".
        PacketDistributor.sendToServer(new C2SChooseNamePayload(" Ann 2-Marie ", "O'Neil"));
        assertTrue(s.take().contains("Then Ann-Marie O'Neil it is. The world has your name now."));
        assertFalse(p.isInvulnerable());
        assertEquals("Ann-Marie O'Neil", p.getCustomName().getString());
    }
}
