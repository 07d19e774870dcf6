/*
 * Tests each client-to-server payload the mod's screens and HUD send, checking its server-side
 * effect right after the send. The payloads cover aim, the ghost request on the death screen,
 * species and name choice, tattoos and bandaging. Results are read through the mod's APIs, the
 * player's persistent data and the messages S.take returns. One server, booted once for the class,
 * is shared by every test. Restore resets the player with the reset command and then clears the
 * leftovers that command is not relied on for: the pending-ghost flag, inventory, levels, health
 * and invulnerability.
 */
package io.github.gartetec.waywardcraft.network;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client's requests from its screens and HUD, each handled on the server as the client sends it. */
class ClientPayloadsTest {
    /**
     * Static, so all tests in the class act on one booted server and its single player.
     */
    static final Start S = Start.boot("--op");

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        S.run("/waywardcraft reset Player");
        p.getPersistentData().remove(GhostConversion.PENDING_GHOST_KEY);
        p.getInventory().clearContent();
        // Giving back minus the current level count brings the player to level 0.
        p.giveExperienceLevels(-p.experienceLevel);
        p.setHealth(p.getMaxHealth());
        p.setInvulnerable(false);
        S.take();
    }

    @Test
    void aimHudSetsAndClearsTheAim() {
        PacketDistributor.sendToServer(new C2SAimPartPayload(BodyPart.LEFT_LEG.ordinal()));
        assertEquals(BodyPart.LEFT_LEG, AimSystem.aim(S.player()));
        PacketDistributor.sendToServer(new C2SAimPartPayload(-1));
        assertNull(AimSystem.aim(S.player()));
    }

    @Test
    void deathScreenAsksToComeBackAsAGhost() {
        ServerPlayer p = S.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.VAMPIRE.get(), false);
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        // A vampire's request leaves the pending-ghost flag false; after the reset the same
        // request sets it.
        assertFalse(p.getPersistentData().getBoolean(GhostConversion.PENDING_GHOST_KEY), "a vampire can't");
        S.run("/waywardcraft reset Player");
        PacketDistributor.sendToServer(new C2SBecomeGhostPacket());
        assertTrue(p.getPersistentData().getBoolean(GhostConversion.PENDING_GHOST_KEY));
    }

    @Test
    void choiceScreensPickTheSpeciesOnceAndTheName() {
        ServerPlayer p = S.player();
        // The rechoose command lets the species be picked again, and take drains the prompt it
        // produces.
        S.run("/waywardcraft rechoose Player");
        S.take();
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        assertTrue(RaceChoice.hasChosen(p));
        // Records the race the first answer gave so the second answer can be checked against it.
        var human = RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null);
        // A second answer changes nothing.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(true));
        assertSame(human, RaceAPI.getRaceFrom(p).getRace().map(i -> i.getRace()).orElse(null));
        S.take();
        PacketDistributor.sendToServer(new C2SChooseNamePayload(" 42 ", "Smith"));
        // A first name of " 42 " draws no reply at all.
        assertEquals(List.of(), S.take());
        PacketDistributor.sendToServer(new C2SChooseNamePayload(" Ann 2-Marie ", "Smith"));
        // " Ann 2-Marie " comes out as "Ann-Marie": trimmed, with the digit and the space before
        // it gone, then joined to the surname with a space.
        assertEquals(List.of("Then Ann-Marie Smith it is. The world has your name now."), S.take());
        assertEquals("Ann-Marie Smith", p.getCustomName().getString());
    }

    @Test
    void tattooScreenInksTheChosenPartForItsPrice() {
        ServerPlayer p = S.player();
        var tattoo = WaywardAbilities.ANTI_DEMON_TATTOO.get();
        PacketDistributor.sendToServer(new C2STattooPartPayload(BodyPart.LEFT_ARM.ordinal()));
        // Without the tattoo ability the request gets no reply.
        assertEquals(List.of(), S.take(), "without the ability");
        AbilityAPI.getAbilitiesFrom(p).learnAbility(tattoo);
        PacketDistributor.sendToServer(new C2STattooPartPayload(BodyPart.LEFT_ARM.ordinal()));
        // With the ability but no levels or dye, the reply begins with the price.
        assertTrue(S.take().get(0).startsWith("You need "));
        p.giveExperienceLevels(30);
        p.getInventory().add(new ItemStack(Items.BLACK_DYE, 5));
        PacketDistributor.sendToServer(new C2STattooPartPayload(BodyPart.LEFT_ARM.ordinal()));
        assertEquals(List.of("You brand your left arm with the Anti-Demon Tattoo. Demons cannot possess you."), S.take());
        // The 30 levels given above are all spent, leaving level 0.
        assertEquals(0, p.experienceLevel);
        // Forgetting the ability keeps it from carrying into other tests.
        AbilityAPI.getAbilitiesFrom(p).forgetAbility(tattoo);
    }

    @Test
    void limbScreenBandagesAHurtPart() {
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.BANDAGE.get(), 2));
        PacketDistributor.sendToServer(new C2SLimbCarePayload(p.getId(), BodyPart.TORSO.ordinal()));
        // Asking to bandage an unhurt torso only gets a reply and keeps both bandages.
        assertEquals(List.of("The torso is whole."), S.take());
        // Zeroing the damage cooldown lets the fire hit land so the torso is hurt.
        p.invulnerableTime = 0;
        p.hurt(p.damageSources().onFire(), 4); // uncaused fire lands on the torso
        S.take();
        PacketDistributor.sendToServer(new C2SLimbCarePayload(p.getId(), BodyPart.TORSO.ordinal()));
        assertEquals(List.of("You bandage your torso."), S.take());
        // One of the two bandages was used.
        assertEquals(1, p.getMainHandItem().getCount());
    }
}
