/*
 * Drives a crossroads demon deal through the paths a player uses. A right click opens a session,
 * C2SDealPayload packets edit and seal the ledger, and the /waywardcraft deals commands list
 * sessions and collect or redeem debts. Each test gets a fresh demon from crossroads(), two blocks
 * east of the player. restore() closes any open session, respawns a dead player, and resets race,
 * the damned flag and position, so every test starts from the same state. Session ids are read
 * from the "#<id> " prefix of each sessions line.
 */
package io.github.gartetec.waywardcraft.deal;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import com.mojang.authlib.GameProfile;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What a player reaches of demon deals: an NPC crossroads demon, its ledger, the seal and the debt. */
class DealSystemTest {
    private final Start s = Start.boot("--op");
    private HumanEntity demon;

    @BeforeEach
    void crossroads() {
        ServerLevel level = s.player().serverLevel();
        // finalizeSpawn runs before addFreshEntity so the demon is fully set up before it enters
        // the level. The immortality test calls this method again to reroll the demon.
        demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(level);
        demon.moveTo(2.5, 64, 0.5, 0, 0);
        demon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.STRUCTURE, null);
        level.addFreshEntity(demon);
        // The player is made vulnerable so the death tests can kill it with generic damage.
        s.player().setInvulnerable(false);
        // Drains the chat from the setup so each test's first take sees only what that test
        // caused.
        s.take();
    }

    @AfterEach
    void restore() {
        // Closes any session a failed test left open, the way the screen would close it. Only
        // lines starting with "#" are sessions; other lines are status text such as "No deal is
        // being made."
        s.run("/waywardcraft deals sessions").stream().filter(l -> l.startsWith("#"))
                .forEach(l -> send(C2SDealPayload.CLOSE, session(l), 0, ""));
        demon.discard();
        // Respawns a player that a test left dead, as the death-screen button would.
        if (s.player().isDeadOrDying()) s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED);
        // Race and the damned flag are reset because the deal tests change both.
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.HUMAN.get(), false);
        s.player().getPersistentData().remove(DealSystem.KEY_DAMNED);
        // Brings the player back to the overworld, since the death test moves it into Hell.
        s.player().teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    private static int session(String line) {
        // Takes the text between "#" and the first space, so "#12 Demon (npc) <-> Player: [...]"
        // gives 12. A line with no space makes indexOf return -1, and substring then throws.
        return Integer.parseInt(line.substring(1, line.indexOf(' ')));
    }

    /** What the deal screen sends when the player acts in it. */
    private static void send(int action, int session, int arg, String param) {
        // The int argument carries an aspect ordinal, a ledger index or a number of minutes,
        // depending on the action.
        PacketDistributor.sendToServer(new C2SDealPayload(action, session, arg, param));
    }

    /** Right-click the demon; returns the session line. */
    private String open() {
        s.player().interactOn(demon, InteractionHand.MAIN_HAND);
        // The greeting must be the only chat line, and exactly one session must exist, so every
        // caller starts from a single clean bargain.
        assertEquals(List.of("<" + demon.getName().getString() + "> So. What'll it be?"), s.take());
        List<String> sessions = s.run("/waywardcraft deals sessions");
        assertEquals(1, sessions.size(), sessions.toString());
        return sessions.get(0);
    }

    @Test
    void rightClickingACrossroadsDemonOpensABargain() {
        String line = open();
        // A fresh ledger already holds the price. The "minutes?" pattern also accepts "minute" for
        // a one-minute due time.
        assertTrue(line.matches("#\\d+ .* \\(npc\\) <-> Player: \\[Price: your soul, due in \\d+ minutes?\\.\\]"), line);
        // a second click while bargaining opens nothing more
        s.player().interactOn(demon, InteractionHand.MAIN_HAND);
        assertEquals(List.of("One of you is already bargaining."), s.take());
        // The refusal leaves the session list unchanged.
        assertEquals(List.of(line), s.run("/waywardcraft deals sessions"));
        send(C2SDealPayload.CLOSE, session(line), 0, "");
        // The walk-away line is printed before the empty-list message in the same command output.
        assertEquals(List.of("Player walks away from the deal.", "No deal is being made."), s.run("/waywardcraft deals sessions"));
    }

    @Test
    void noSoulNoDeal() {
        // Setting the race to angel makes the demon refuse to open a session.
        RaceAPI.getRaceFrom(s.player()).setRace(WaywardRaces.ANGEL.get(), false);
        s.player().interactOn(demon, InteractionHand.MAIN_HAND);
        assertEquals(List.of("<" + demon.getName().getString() + "> You've got nothing I want. Humans and ghosts, that's who I deal with."), s.take());
        assertEquals(List.of("No deal is being made."), s.run("/waywardcraft deals sessions"));
    }

    @Test
    void writingStrikingAndSealingTheLedger() {
        int id = session(open());
        // Trace: WEALTH goes in at index 0. The blank LOCATION and the REDEMPTION of an unheld
        // name are refused. HEALING lands at index 1 and REMOVE 1 strikes it, while REMOVE 9 is
        // past the end. " Player " is then trimmed and added, leaving [Wealth, Location: Player]
        // ahead of the price.
        send(C2SDealPayload.ADD, id, DealAspect.WEALTH.ordinal(), "");
        send(C2SDealPayload.ADD, id, DealAspect.LOCATION.ordinal(), "  ");      // needs a name: refused
        send(C2SDealPayload.ADD, id, DealAspect.REDEMPTION.ordinal(), "Bob");   // nobody held: refused
        send(C2SDealPayload.ADD, id, DealAspect.HEALING.ordinal(), "");
        send(C2SDealPayload.REMOVE, id, 1, "");
        send(C2SDealPayload.REMOVE, id, 9, "");                                  // out of range: ignored
        send(C2SDealPayload.ADD, id, DealAspect.LOCATION.ordinal(), " Player ");
        String line = s.run("/waywardcraft deals sessions").get(0);
        // The due minutes are copied out of the line itself, so the check does not depend on the
        // term the demon rolled.
        assertTrue(line.endsWith(": [Wealth, Location: Player, Price: your soul, due in " + line.replaceAll(".*due in (\\d+) .*", "$1")
                + " minutes.]"), line);
        send(C2SDealPayload.MINUTES, id, 5, "");                                 // only a player demon sets minutes
        // The unchanged line shows that the npc demon ignored the MINUTES action.
        assertEquals(line, s.run("/waywardcraft deals sessions").get(0));

        // Sums the stack counts across the main inventory, so the wealth payout shows up as a
        // larger total.
        int before = s.player().getInventory().items.stream().mapToInt(i -> i.getCount()).sum();
        send(C2SDealPayload.SEAL, id, 0, "");
        // Sealing answers in this order: the seal, the due time, then one line per ledger entry.
        // The location entry reports the named player's block position and dimension.
        List<String> out = s.take();
        assertEquals("It is sealed.", out.get(0));
        assertTrue(out.get(1).startsWith("Your soul is Hell's in "), out.toString());
        assertEquals("Your pockets are heavy.", out.get(2));
        assertEquals("Player is at 0, 64, 0 in overworld.", out.get(3));
        assertTrue(s.player().getInventory().items.stream().mapToInt(i -> i.getCount()).sum() > before); // wealth paid
        assertEquals(List.of("No deal is being made."), s.run("/waywardcraft deals sessions"));

        // DealData indexes sealed deals by the seller's UUID.
        Deal deal = DealData.get(s.server).bySeller(s.player().getUUID()).get(0);
        assertTrue(deal.owed());
        // Collecting ends the debt and marks the player damned. A second collect is refused, and
        // redeeming the collected deal clears the damned flag.
        assertEquals(List.of("Deal #" + deal.id + " collected."), s.run("/waywardcraft deals collect " + deal.id));
        assertFalse(deal.owed());
        assertTrue(s.player().getPersistentData().getBoolean(DealSystem.KEY_DAMNED));
        assertEquals(List.of("Deal #" + deal.id + " was collected already."), s.run("/waywardcraft deals collect " + deal.id));
        assertEquals(List.of("Deal #" + deal.id + " redeemed."), s.run("/waywardcraft deals redeem " + deal.id));
        assertFalse(s.player().getPersistentData().getBoolean(DealSystem.KEY_DAMNED));
    }

    @Test
    void aBargainingDemonIsHurtOnlyByPlayers() {
        open();
        float health = demon.getHealth();
        // While the demon is bargaining, generic damage is refused: hurt returns false and health
        // stays the same. A player's attack still lands.
        assertFalse(demon.hurt(demon.damageSources().generic(), 4.0F));
        assertEquals(health, demon.getHealth());
        assertTrue(demon.hurt(demon.damageSources().playerAttack(s.player()), 1.0F));
    }

    @Test
    void aSellersDeathCollectsTheSoulAndTheDamnedRiseInHell() {
        int id = session(open());
        send(C2SDealPayload.ADD, id, DealAspect.HEALING.ordinal(), "");
        send(C2SDealPayload.SEAL, id, 0, "");
        // filter(Deal::owed) picks the deal still owed and skips any already collected for this
        // seller.
        Deal deal = DealData.get(s.server).bySeller(s.player().getUUID()).stream().filter(Deal::owed).findFirst().orElseThrow();
        s.take();
        // 1000 damage kills outright, and the death alone collects the deal before any respawn.
        s.player().hurt(s.player().damageSources().generic(), 1000.0F);
        assertTrue(s.player().isDeadOrDying());
        assertFalse(deal.owed());
        s.server.getPlayerList().respawn(s.player(), false, Entity.RemovalReason.KILLED); // the client's respawn button
        // Because the soul was collected, the respawn sends the player to Hell as a hell ghost and
        // shows the arrival message.
        assertTrue(HellHelper.isHell(s.player().level()));
        assertSame(WaywardRaces.HELL_GHOST.get(), RaceAPI.getRaceFrom(s.player()).getRace().orElseThrow().getRace());
        assertTrue(s.take().contains("No light, no tunnel. Just the heat, and the hooks. Your soul belongs to Hell."));
        assertFalse(s.player().getPersistentData().getBoolean(DealSystem.KEY_DAMNED)); // only once
    }

    @Test
    void immortalityCheatsDeathWhileTheDebtRuns() {
        // the seller looks for a crossroads demon that can give it
        for (int i = 0; i < 50 && !DealSystem.knows(demon, DealAspect.IMMORTALITY); i++) {
            demon.discard();
            crossroads();
        }
        int id = session(open());
        send(C2SDealPayload.ADD, id, DealAspect.IMMORTALITY.ordinal(), "");
        send(C2SDealPayload.SEAL, id, 0, "");
        Deal deal = DealData.get(s.server).bySeller(s.player().getUUID()).stream().filter(Deal::owed).findFirst().orElseThrow();
        try {
            // The rolled term for an immortality deal is at most 180 minutes.
            assertTrue(deal.terms.minutes() <= 180);
            s.take();
            s.player().hurt(s.player().damageSources().generic(), 1000.0F);
            assertFalse(s.player().isDeadOrDying());
            // Lethal damage while the debt is owed leaves the seller alive at a quarter of max
            // health, for example 5 of 20.
            assertEquals(s.player().getMaxHealth() * 0.25F, s.player().getHealth());
            assertEquals(List.of("Not yet. You're not done yet."), s.take());
        } finally {
            // Runs in finally so the deal is redeemed even when an assertion fails, and later
            // tests do not inherit an owed, death-proof seller.
            s.run("/waywardcraft deals redeem " + deal.id);
            s.player().setHealth(s.player().getMaxHealth());
            s.run("tick 20"); // past the hurt cooldown
        }
    }

    @Test
    void aSellerWhoLeavesTakesTheBargainWithThem() {
        // This second player is placed through PlayerList so it counts as online. Removing it from
        // the list, as a logout does, must end its open session.
        ServerPlayer seller = new ServerPlayer(s.server, s.server.overworld(),
                new GameProfile(UUID.randomUUID(), "Seller"), ClientInformation.createDefault());
        seller.moveTo(2.5, 64, 2.5, 0, 0);
        s.server.getPlayerList().placeNewPlayer(seller);
        seller.interactOn(demon, InteractionHand.MAIN_HAND);
        assertTrue(s.run("/waywardcraft deals sessions").get(0).contains(" <-> Seller: "));
        s.server.getPlayerList().remove(seller);
        assertEquals(List.of("No deal is being made."), s.run("/waywardcraft deals sessions"));
    }
}
