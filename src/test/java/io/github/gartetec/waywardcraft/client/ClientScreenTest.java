/*
 * Drives client screens through a booted client with op rights: the bandage's tend screen, the
 * death screen's ghost option, the tattoo ability's cost check and body part picker, and a second
 * player's first login prompt staying off this client. Actions go through START.run commands such
 * as tick, press and click, and START.take returns the lines the player saw, with a screen shown
 * as its bracketed title. The after-each hook revives the player, closes screens, empties the
 * hand, resets the race to human and clears tattoo bindings and data, then ticks once so the
 * client catches up.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.keybind.KeybindAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Screens the server opens by payload or that the client adds to: the tattoo screen, the tend screen, the death button. */
class ClientScreenTest {
    static final Start START = Start.boot("--client", "--op");
    static final Minecraft MC = START.minecraft();

    static { FirstLogin.answer(START); }

    @AfterEach
    void restore() {
        // A death screen test can leave the player dead; respawning first lets the rest of the
        // reset act on a living player.
        if (!START.player().isAlive()) START.run("click Respawn");
        MC.setScreen(null);
        START.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.HUMAN.get(), false);
        KeybindAPI.getDataFrom(START.player()).unbindEverywhere(WaywardAbilities.ANTI_DEMON_TATTOO.get().getRegistryName());
        START.player().getPersistentData().remove("waywardcraft:anti_demon_tattoo");
        START.player().getPersistentData().remove("waywardcraft:anti_demon_tattoo_part");
        // One tick lets the reset reach the client before the next test starts.
        START.run("tick 1");
    }

    @Test
    void usingABandageOpensTheTendScreenWhereAClickOnAPartTendsIt() {
        START.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.BANDAGE.get()));
        // Using the bandage on the server is what opens the tend screen.
        START.player().gameMode.useItem(START.player(), START.player().level(), START.player().getMainHandItem(), InteractionHand.MAIN_HAND);
        assertEquals(List.of("[Tend]"), START.take());
        click(); // the torso, at the figure's centre
        // An unharmed torso only gets a status line back.
        assertEquals(List.of("The torso is whole."), START.take());
        // A human mob with its aim on the torso deals 2 damage, so the hit lands there and gives
        // the bandage something to tend. The mob is then discarded, and one tick syncs the body
        // state.
        var attacker = WaywardEntities.HUMAN.get().create(START.player().level());
        START.player().level().addFreshEntity(attacker);
        AimSystem.setAim(attacker, BodyPart.TORSO);
        START.player().hurt(START.player().damageSources().mobAttack(attacker), 2F);
        attacker.discard();
        START.run("tick 1");
        click();
        assertEquals(List.of("You bandage your torso."), START.take());
        assertTrue(ClientBodyParts.bandaged(MC.player.getId(), BodyPart.TORSO)); // the body state sent to the client
        // Emptying the hand and ticking means the next click on the still-open screen finds no
        // bandage.
        START.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        START.run("tick 1");
        click(); // with nothing to tend with, nothing is sent
        assertEquals(List.of(), START.take());
    }

    @Test
    void deathScreenOffersBecomingAGhostOnlyToRacesThatCan() {
        // A demon dies with only Respawn offered. After respawning as a human, the same death adds
        // Become a Ghost, and clicking it revives the player with the ghost race.
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.DEMON.get(), false);
        START.run("tick 1");
        die();
        // The screen's line gives its title, then its buttons, separated by " | ".
        assertEquals("[You Died!] | Respawn", START.take().get(0));
        START.run("click Respawn");
        RaceAPI.getRaceFrom(START.player()).setRace(WaywardRaces.HUMAN.get(), false);
        START.run("tick 1");
        die();
        assertEquals("[You Died!] | Respawn | Become a Ghost", START.take().get(0));
        START.run("click Become a Ghost");
        assertTrue(START.player().isAlive());
        assertEquals("ghost", RaceAPI.getRaceFrom(START.player()).getRace().orElseThrow().getRaceId().getPath());
    }

    @Test
    void tattooKeyAsksForItsCostsThenOpensThePickerWhoseClickInksThePart() {
        ServerPlayer p = START.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(WaywardAbilities.ANTI_DEMON_TATTOO.get()); // as its skill reward does
        START.run("tick 1");
        // Binds the tattoo to slot 1 through the status menu's ability list; key 256, escape in
        // GLFW, then closes the screen.
        START.run("press key.waywardcraft.status_menu");
        START.run("click Abilities");
        START.run("click   Anti-Demon Tattoo");
        START.run("click Bind Slot 1");
        MC.screen.keyPressed(256, 0, 0);
        START.run("tick 1");
        // With no levels and no dye, the first press only reports the costs.
        assertTrue(START.run("press key.waywardcraft.active_1").get(0).endsWith("for the Anti-Demon Tattoo."));
        // Thirty levels and five black dye meet the costs, so the next press opens the picker.
        p.giveExperienceLevels(30);
        p.getInventory().add(new ItemStack(Items.BLACK_DYE, 5));
        START.run("tick 1");
        assertEquals("[Anti-Demon Tattoo]", START.run("press key.waywardcraft.active_1").get(0));
        click(); // the torso
        assertEquals("You brand your torso with the Anti-Demon Tattoo. Demons cannot possess you.", START.take().get(0));
        assertEquals(BodyPart.TORSO, ClientBodyParts.tattoo(MC.player.getId()));
        // No black dye remains, so all five were used.
        assertFalse(p.getInventory().contains(new ItemStack(Items.BLACK_DYE)));
    }

    @Test
    void aSecondPlayersFirstLoginPromptNeverShowsOnThisScreen() {
        // The UUID is derived from "OfflinePlayer:" plus the name, the way offline mode derives
        // it.
        ServerPlayer guest = new ServerPlayer(START.server, START.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Guest".getBytes(StandardCharsets.UTF_8)), "Guest"), ClientInformation.createDefault());
        START.server.getPlayerList().placeNewPlayer(guest); // the server asks the guest's client for a race
        try {
            START.run("tick 1");
            // The tick delivers whatever the server sent to the guest; this client's screen must
            // stay empty, and finally removes the guest.
            assertNull(MC.screen);
        } finally {
            START.server.getPlayerList().remove(guest);
        }
    }

    private static void click() {
        // A left-button click at the screen's centre, which the tend and tattoo screens treat as
        // the torso.
        MC.screen.mouseClicked(MC.screen.width / 2.0, MC.screen.height / 2.0, 0);
    }

    private static void die() {
        // A generic kill for Float.MAX_VALUE damage, so the hit is lethal at any health.
        START.player().hurt(START.player().damageSources().genericKill(), Float.MAX_VALUE);
    }
}
