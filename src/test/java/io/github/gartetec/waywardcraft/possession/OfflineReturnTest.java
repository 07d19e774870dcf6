/*
 * Tests what survives a player's logout and login. Extra players are placed and removed through
 * the player list, with a fresh entity each login for the same profile. The tests cover: a
 * possessed host returned to the overworld where its rider left the body; a body return queued
 * while its owner was away, applied after the next login; a body left behind, removed at logout
 * and restored at login; a rider wearing its mob again; and a resurrection bought for an absent
 * ghost. Restore logs out every other player and stops the main player's possession. It also
 * resets that player's race, damned mark and position.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.deal.DealAspect;
import io.github.gartetec.waywardcraft.deal.DealData;
import io.github.gartetec.waywardcraft.deal.DealSystem;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.network.C2SDealPayload;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Leaving and coming back: what a player's logout packs away and its next login brings back. */
class OfflineReturnTest {
    /**
     * The ability id the possession payload names.
     */
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    /** A second player logs in (again: the host makes a new entity for the same profile and loads its file). */
    ServerPlayer login(GameProfile profile) {
        ServerPlayer other = new ServerPlayer(s.server, s.server.overworld(), profile, ClientInformation.createDefault());
        s.server.getPlayerList().placeNewPlayer(other);
        return other;
    }

    void logout(ServerPlayer other) {
        s.server.getPlayerList().remove(other);
    }

    /** An owner who is away (it last stood at 5.5, -5.5) and whose body a rider hands back at -3.5, 4.5. */
    GameProfile awayWithAReturnQueued(String name) {
        // A random UUID gives a new profile with no saved data from earlier tests.
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer away = login(profile);
        away.moveTo(5.5, 64, -5.5, 0, 0);
        // Logging out records the away player at (5.5, 64, -5.5).
        logout(away);
        // The rider stands at (-3.5, 64, 4.5) when it gives the body back, which is where the
        // owner later wakes.
        p.teleportTo(s.server.overworld(), -3.5, 64, 4.5, 0, 0);
        PossessionAPI.giveBodyBack(p, profile.getId()); // a rider hands back the body of an owner who is away
        return profile;
    }

    static List<String> said(ServerPlayer other) {
        // Reads the system messages sent to that player's connection as plain strings.
        return other.connection.takeSystemMessages().stream().map(Component::getString).toList();
    }

    @AfterEach
    void restore() {
        // Iterates a copy because each logout removes a player from the live list.
        for (ServerPlayer other : List.copyOf(s.server.getPlayerList().getPlayers())) if (other != p) logout(other);
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Removes the damned mark a deal may have set.
        p.getPersistentData().remove(DealSystem.KEY_DAMNED);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    @Test
    void aPossessedHostThatLogsOutComesBackInItsOwnBodyWhereTheRiderLeftIt() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Host");
        ServerPlayer host = login(profile);
        // Two blocks south at z 2.5, turned to face the demon at the origin, so the demon's
        // possession press finds it.
        host.moveTo(0.5, 64, 2.5, 180, 0); // ahead of the demon
        host.getInventory().add(new ItemStack(Items.DIAMOND, 3));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(PossessionAPI.get(host).isInInnerWorld());
        // Moving the rider to (4.5, 64, 7.5) is what the host's return position is checked
        // against.
        p.teleportTo(s.server.overworld(), 4.5, 64, 7.5, 0, 0); // the rider walks the body off

        logout(host);
        // The host's logout ends the main player's possession.
        assertFalse(PossessionAPI.isPossessing(p)); // the rider is put out of the body

        ServerPlayer back = login(profile);
        assertEquals(Level.OVERWORLD, back.level().dimension()); // not its Inner World
        assertEquals(4.5, back.getX(), 1e-6);
        assertEquals(7.5, back.getZ(), 1e-6);
        assertFalse(PossessionAPI.get(back).isInInnerWorld());
        assertTrue(back.getInventory().contains(new ItemStack(Items.DIAMOND))); // the body's things came back with it
    }

    @Test
    void aReturnQueuedWhileTheOwnerWasAwayIsAppliedOnceAfterItsNextLogin() {
        GameProfile profile = awayWithAReturnQueued("Away");
        ServerPlayer back = login(profile);
        // Straight after login the player is still at its logout spot, x 5.5.
        assertEquals(5.5, back.getX(), 1e-6); // the return waits a beat after the login
        logout(back); // and a quick relog does not queue it twice
        back = login(profile);
        // Ten ticks are enough for the queued return to land at (-3.5, 4.5).
        s.run("tick 10");
        assertEquals(-3.5, back.getX(), 1e-6);
        assertEquals(4.5, back.getZ(), 1e-6);
        assertEquals(1, said(back).stream().filter("You wake in your own body again."::equals).count());

        // The body died meanwhile, somewhere no longer loaded: back in the overworld, and dead once landed.
        logout(back);
        // Queues a return into the unloaded waywardcraft:gone dimension at (2.5, 64, -6.5) with
        // the last argument true; after login and 12 ticks the player is in the overworld at z
        // -6.5 and dead.
        OfflinePlayerData.setReturn(p, profile.getId(), ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "gone")), 2.5, 64, -6.5, true);
        back = login(profile);
        s.run("tick 12");
        assertEquals(Level.OVERWORLD, back.level().dimension());
        assertEquals(-6.5, back.getZ(), 1e-6);
        assertTrue(back.isDeadOrDying());
        assertTrue(said(back).contains("Your body died while something else wore it."));
    }

    @Test
    void aReturnWhoseOwnerLeavesAgainBeforeItLandsWaitsForTheNextLogin() {
        GameProfile profile = awayWithAReturnQueued("Brief");
        // Logging straight back out, with no ticks in between, leaves the queued return unapplied.
        logout(login(profile)); // gone again before the return lands
        // These ten ticks pass with the owner away and do not use up the return.
        s.run("tick 10");
        ServerPlayer back = login(profile);
        s.run("tick 10");
        assertEquals(-3.5, back.getX(), 1e-6);
        assertEquals(4.5, back.getZ(), 1e-6);
    }

    @Test
    void aBodyLeftBehindIsPackedAwayAtLogoutAndStandsAgainAtLogin() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Walker");
        // Opping the profile lets its own command source run the body commands.
        s.server.getPlayerList().op(profile);
        ServerPlayer walker = login(profile);
        walker.moveTo(6.5, 64, -8.5, 0, 0);
        walker.setHealth(15);
        s.server.getCommands().performPrefixedCommand(walker.createCommandSourceStack(), "/waywardcraft body leave");
        // The body is looked for within 2 blocks of the walker, which has not moved yet.
        BodyEntity body = s.server.overworld().getEntitiesOfClass(BodyEntity.class, walker.getBoundingBox().inflate(2)).get(0);
        walker.teleportTo(s.server.overworld(), 0.5, 64, -8.5, 0, 0);

        logout(walker);
        // At logout the body is removed and is no longer found in the level by its UUID.
        assertTrue(body.isRemoved());
        assertNull(s.server.overworld().getEntity(body.getUUID()));

        ServerPlayer back = login(profile);
        // After login an entity with the same UUID is a body again at x 6.5.
        assertTrue(s.server.overworld().getEntity(body.getUUID()) instanceof BodyEntity again && again.getX() == 6.5);
        s.server.getCommands().performPrefixedCommand(back.createCommandSourceStack(), "/waywardcraft body return");
        assertEquals(6.5, back.getX(), 1e-6);
        assertEquals(15, back.getHealth());
    }

    @Test
    void aRiderThatLogsOutInAMobWearsItAgainAtLogin() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Rider");
        ServerPlayer rider = login(profile);
        RaceAPI.getRaceFrom(rider).setRace(WaywardRaces.DEMON.get(), false);
        HumanEntity man = WaywardEntities.HUMAN.get().create(rider.level());
        man.moveTo(-6.5, 64, 9.5, 0, 0);
        rider.level().addFreshEntity(man);
        // Possesses directly, without the ability payload.
        assertTrue(PossessionAPI.startPossessing(rider, man)); // as the rider's own power press does

        logout(rider);
        ServerPlayer back = login(profile);
        assertTrue(PossessionAPI.isPossessing(back));
        // After login the rider is possessing again and wears a human shape at x -6.5.
        assertTrue(MimicShapeService.currentShape(back) instanceof HumanEntity);
        assertEquals(-6.5, back.getX(), 1e-6);
        PossessionAPI.stopPossessing(back, true);
        // Stopping releases the man alive into the overworld.
        assertTrue(s.server.overworld().getEntity(man.getUUID()) instanceof HumanEntity h && h.isAlive());
        s.server.overworld().getEntity(man.getUUID()).discard();
    }

    @Test
    void aResurrectionBoughtForAnAbsentGhostBringsItBackWhenItWakes() {
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Lost");
        ServerPlayer lost = login(profile);
        RaceAPI.getRaceFrom(lost).setRace(WaywardRaces.GHOST.get(), false);
        logout(lost);

        ServerLevel level = p.serverLevel();
        HumanEntity demon = null;
        // Spawns crossroads demons through finalizeSpawn, at most 50 times, discarding each that
        // does not know the resurrection aspect, until one does.
        for (int i = 0; i < 50 && (demon == null || !DealSystem.knows(demon, DealAspect.RESURRECTION)); i++) {
            if (demon != null) demon.discard();
            demon = WaywardEntities.HUMAN_CROSSROADS_DEMON.get().create(level);
            demon.moveTo(2.5, 64, 0.5, 0, 0);
            demon.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.ZERO), MobSpawnType.STRUCTURE, null);
            level.addFreshEntity(demon);
        }
        try {
            p.teleportTo(s.server.overworld(), 1.5, 64, 3.5, 0, 0);
            // Interacting with the demon opens the deal session that the sessions command lists
            // next.
            p.interactOn(demon, InteractionHand.MAIN_HAND);
            s.take(); // the demon's greeting
            String line = s.run("/waywardcraft deals sessions").get(0);
            // Takes the characters from index 1 up to the first space of the first listed session
            // as its id.
            int id = Integer.parseInt(line.substring(1, line.indexOf(' ')));
            // Adds the resurrection aspect naming the absent player, then seals the deal.
            PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.ADD, id, DealAspect.RESURRECTION.ordinal(), "Lost"));
            PacketDistributor.sendToServer(new C2SDealPayload(C2SDealPayload.SEAL, id, 0, ""));
            assertTrue(s.take().contains("Wherever Lost is, the deal will find them. They come back when they next wake."));

            ServerPlayer back = login(profile);
            // At login the player is still a ghost; the resurrection applies within the next ten
            // ticks.
            assertTrue(GhostUtil.isGhost(back)); // still a ghost as it wakes
            s.run("tick 10");
            assertFalse(GhostUtil.isGhost(back));
            assertSame(WaywardRaces.HUMAN.get(), RaceAPI.getRaceFrom(back).getRace().orElseThrow().getRace());
            // It wakes as a human at (1.5, 3.5), where the main player stood when the deal was
            // made.
            assertEquals(1.5, back.getX(), 1e-6);
            assertEquals(3.5, back.getZ(), 1e-6);
            assertTrue(said(back).contains("Someone made a deal for you. You are back."));
        } finally {
            // Runs whether or not the assertions passed: redeems each deal DealData lists for the
            // main player as seller and discards the demon.
            DealData.get(s.server).bySeller(p.getUUID())
                    .forEach(d -> s.run("/waywardcraft deals redeem " + d.id));
            demon.discard();
        }
    }
}
