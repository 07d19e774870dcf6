/*
 * Runs the /waywardcraft and /shout branches as an operator and, through join, as extra
 * non-operator players. It reads replies from the runner and from each joined player's connection.
 * Tests change the operator's race, consent, debug categories, body and persistent flags through
 * the commands and assert the result on the player or in the world. Restore puts the operator back
 * to human, clears invulnerability and drains output. Joined players are removed in finally
 * blocks.
 */
package io.github.gartetec.waywardcraft.command;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.ConsentHelper;
import io.github.gartetec.waywardcraft.possession.InnerWorldDimensions;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The /waywardcraft and /shout commands of WaywardCommands. */
class WaywardCommandsTest {
    private final Start s = Start.boot("--op");

    @AfterEach
    void restore() {
        // Set back to human before the next test, because several tests turn the operator into a
        // ghost or an angel.
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.HUMAN.get(), false);
        // The rechoose test leaves the player invulnerable, so this clears it.
        s.player().setInvulnerable(false);
        s.take();
    }

    /** A second, non-operator player joins; returns it. */
    private ServerPlayer join(String name) {
        // Builds the offline-mode UUID from the name, so rejoining under the same name gives the
        // same id. The alpha telepathy test relies on this.
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(s.server, s.server.overworld(), profile, ClientInformation.createDefault());
        // The player is placed three blocks east of the operator's spot before it is added to the
        // player list.
        p.moveTo(3.5, 64, 0.5, 0, 0);
        s.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /**
     * Takes and empties the system messages queued on that player's connection. Each call
     * therefore sees only what arrived since the last one.
     */
    private static List<String> said(ServerPlayer p) {
        return p.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @Test
    void shoutReachesEveryoneInCapitalsThenCoolsDown() {
        ServerPlayer bob = join("Bob");
        try {
            // The server runs 601 ticks before the first shout.
            s.run("tick 601");
            // The shout is shown in capitals and tagged with the sender's name. The next line
            // checks that the joined player hears it too.
            assertTrue(s.run("/shout hello there").contains("<Player> HELLO THERE"));
            assertTrue(said(bob).contains("<Player> HELLO THERE"));
            List<String> again = s.run("/shout again");
            assertTrue(again.get(0).startsWith("Your voice is still hoarse"), again.toString());
            // The refused second shout reaches no one else.
            assertTrue(said(bob).isEmpty());
        } finally {
            s.server.getPlayerList().remove(bob);
        }
    }

    @Test
    void operatorBranchesAreRefusedToOthers() {
        ServerPlayer bob = join("Bob2");
        try {
            // Every listed branch needs operator rights, and so does karma get with another player
            // as target.
            for (String cmd : List.of("/waywardcraft reset Bob2", "/waywardcraft ghost grantghostxp 5",
                    "/waywardcraft debug status", "/waywardcraft bypassproximity", "/waywardcraft innerworld Bob2",
                    "/waywardcraft body leave", "/waywardcraft rechoose Bob2", "/waywardcraft karma set Bob2 5",
                    "/waywardcraft karma get Player", "/waywardcraft hell", "/waywardcraft deals sessions",
                    "/waywardcraft goto waywardcraft:hell", "/skilltree points Bob2 waywardcraft:karma")) {
                s.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), cmd);
                List<String> out = said(bob);
                // For a non-operator these fail at parse time, with unknown-command or
                // incorrect-argument text. They are not refused by a message from the command
                // body.
                assertTrue(out.get(0).matches("(Unknown or incomplete|Incorrect argument for) command.*"), cmd + out);
            }
            // Revoking consent and reading one's own karma stay open to players who are not
            // operators.
            s.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/waywardcraft revokeconsent");
            assertEquals(List.of("Consent revoked."), said(bob));
            s.server.getCommands().performPrefixedCommand(bob.createCommandSourceStack(), "/waywardcraft karma get");
            assertEquals(List.of("Bob2 has 0 karma (bound for Heaven)"), said(bob));
        } finally {
            s.server.getPlayerList().remove(bob);
        }
    }

    @Test
    void ghostCommandsActOnGhostsOnly() {
        ServerPlayer p = s.player();
        assertEquals(List.of("You are not a ghost."), s.run("/waywardcraft ghost boundary Player 5"));
        assertEquals(List.of("Player is not a ghost."), s.run("/waywardcraft ghost forceconvert Player"));
        // The XP amount argument has a minimum of 1, so 0 is refused by the parser.
        assertTrue(s.run("/waywardcraft ghost grantghostxp 0").get(0).contains("must not be less than 1"));

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        // Drains the messages from the race change so the following assertions see only command
        // replies.
        s.take();
        assertEquals(List.of("Granted 40 ghost XP to Player"), s.run("/waywardcraft ghost grantghostxp 40 Player"));
        // The 40 granted is read back from the ghost instance of the player.
        assertEquals(40, GhostData.getGhostXp(GhostUtil.getGhostInstance(p).orElseThrow()));
        assertEquals(List.of("Ghost boundary radius set to 7"), s.run("/waywardcraft ghost boundary Player 7"));
        assertEquals(List.of("Ghost boundary center set to your position."), s.run("/waywardcraft ghost boundary Player center"));
        assertTrue(s.run("/waywardcraft ghost forceconvert Player").contains("Converted Player to a boundary Ghost at their center."));
    }

    @Test
    void resetMakesThePlayerHumanAgain() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GHOST.get(), false);
        // Sets a flag that the reset is expected to remove.
        p.getPersistentData().putBoolean("waywardcraft:free_realm", true);
        s.take();
        assertTrue(s.run("/waywardcraft reset Player").contains("Your data has been reset back to Human."));
        assertSame(WaywardRaces.HUMAN.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        assertFalse(p.getPersistentData().contains("waywardcraft:free_realm"));
        // An unknown name is refused by the player argument.
        assertTrue(s.run("/waywardcraft reset Nobody").contains("No player was found"));
    }

    @Test
    void innerWorldGoesInAndOut() {
        // The same command enters the inner world and, when run again from inside it, leaves.
        assertEquals(List.of("Entered your inner world."), s.run("/waywardcraft innerworld Player"));
        // The dimension the player is in resolves back to the player as its owner.
        assertEquals(s.player().getUUID(), InnerWorldDimensions.ownerFrom(s.player().level()));
        assertEquals(List.of("Left inner world."), s.run("/waywardcraft innerworld Player"));
        assertFalse(InnerWorldDimensions.isInnerWorld(s.player().level()));
    }

    @Test
    void consentIsGivenByHumansOnlyAndRevoked() {
        ServerPlayer p = s.player();
        // Here the player gives consent to itself, which the consent check then reports as held.
        assertTrue(s.run("/waywardcraft giveconsent Player").contains("Consent given to Player to possess you for 20 seconds."));
        assertTrue(ConsentHelper.hasConsent(p, p));
        assertEquals(List.of("Consent revoked."), s.run("/waywardcraft revokeconsent"));
        assertFalse(ConsentHelper.hasConsent(p, p));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        s.take();
        // As an angel the same command is refused and no consent is recorded.
        assertEquals(List.of("That body is not yours to offer."), s.run("/waywardcraft giveconsent Player"));
        assertFalse(ConsentHelper.hasConsent(p, p));
    }

    @Test
    void bypassProximityToggles() {
        assertEquals(List.of("You now hear every chat line (far ones in red)."), s.run("/waywardcraft bypassproximity"));
        // A second use switches the bypass off again.
        assertEquals(List.of("Proximity chat applies to you again."), s.run("/waywardcraft bypassproximity"));
    }

    @Test
    void alphaTelepathyReachesItsKindOnlineAndLater() {
        // The operator is still human at this point, so the command is refused.
        assertEquals(List.of("Only an alpha can reach its kind like that."), s.run("/waywardcraft alpha_telepathy hello"));
        ServerPlayer kin = join("Kin");
        RaceAPI.getRaceFrom(kin).setRace(WaywardRaces.VAMPIRE.get(), false);
        // Kin becomes a vampire and then leaves, so it is a vampire that is offline when the
        // message is sent.
        s.server.getPlayerList().remove(kin);                  // asleep: remembered as a vampire
        ServerPlayer stranger = join("Stranger");
        try {
            RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.ALPHA_VAMPIRE.get(), false);
            s.take();
            // The sender sees its own line. The count of 1 reached now is taken while Kin is
            // offline and Stranger has no race set here.
            assertEquals(List.of("[vampire telepathy] Player: gather",
                    "Your voice reaches 1 of your kind now; the rest will hear it when they wake."),
                    s.run("/waywardcraft alpha_telepathy gather"));
            // Stranger, who is not a vampire, gets nothing.
            assertEquals(List.of(), said(stranger));
            // Rejoining as Kin gives the same UUID, and on join it receives the held message.
            ServerPlayer woken = join("Kin");
            try {
                assertTrue(said(woken).contains("[vampire telepathy] Player: gather"));
            } finally {
                s.server.getPlayerList().remove(woken);
            }
        } finally {
            s.server.getPlayerList().remove(stranger);
        }
    }

    @Test
    void spellListAndCast() {
        assertEquals(List.of("You know no spells."), s.run("/waywardcraft spell list"));
        assertEquals(List.of("Unknown spell: nosuch"), s.run("/waywardcraft spell nosuch"));
        // Avalon gets its own refusal, not the unknown-spell one.
        assertEquals(List.of("You don't know the way to Avalon."), s.run("/waywardcraft spell enter_avalon"));
    }

    @Test
    void debugCategoriesSwitch() {
        List<String> status = s.run("/waywardcraft debug status");
        // The status lines mark each category with [off] or [ON] and then give its description.
        assertTrue(status.contains(" [off] spells - WaywardCraft spell implementations"), status.toString());
        assertEquals(List.of("Debug spells enabled."), s.run("/waywardcraft debug on spells"));
        assertTrue(s.run("/waywardcraft debug status").contains(" [ON]  spells - WaywardCraft spell implementations"));
        // Toggling spells while it is on switches it off.
        assertEquals(List.of("Debug spells disabled."), s.run("/waywardcraft debug toggle spells"));
        assertEquals(List.of("All WaywardCraft debug logging enabled."), s.run("/waywardcraft debug on all"));
        // "off" with no category switches every category off.
        assertEquals(List.of("All WaywardCraft debug logging disabled."), s.run("/waywardcraft debug off"));
        assertEquals(List.of("Unknown debug category: zzz"), s.run("/waywardcraft debug toggle zzz"));
        // Both toggle and on reject an unknown category with the same message.
        assertEquals(List.of("Unknown debug category: zzz"), s.run("/waywardcraft debug on zzz"));
    }

    @Test
    void bodyLeaveAndReturn() {
        ServerPlayer p = s.player();
        s.run("/waywardcraft body leave");
        // Looks for bodies within four blocks of the player's bounding box, where leaving the body
        // should place one.
        List<BodyEntity> bodies = p.serverLevel().getEntitiesOfClass(BodyEntity.class, p.getBoundingBox().inflate(4));
        assertEquals(1, bodies.size());
        s.run("/waywardcraft body return");
        // The body found before the return is the same object that is now removed.
        assertTrue(bodies.get(0).isRemoved());
    }

    @Test
    void rechooseOffersTheRacePickerAgain() {
        ServerPlayer p = s.player();
        // Sets the chosen flag so the test can check that rechoose clears it.
        p.getPersistentData().putBoolean("waywardcraft:race_chosen", true);
        s.run("/waywardcraft rechoose Player");
        assertFalse(p.getPersistentData().contains("waywardcraft:race_chosen"));
        assertTrue(p.isInvulnerable()); // held until the player picks
    }
}
