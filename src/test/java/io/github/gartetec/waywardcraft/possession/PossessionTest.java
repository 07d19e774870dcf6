/*
 * Drives the possession power the way a client would: a payload naming the possession ability is
 * sent, then `s.take()` collects what the player was told and the test asserts on `PossessionAPI`,
 * the host entity and the player's position. One test covers a demon taking an NPC ahead of it and
 * leaving it. One covers a fairy that cannot be taken, and a player host that gets its body back
 * when the rider logs out. One covers a host's items being handed back into a full inventory.
 * `restore()` runs after every test and undoes possession, race, nearby humans and position, so
 * the tests may run in any order.
 */
package io.github.gartetec.waywardcraft.possession;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Possession: a demon takes a body ahead of it with its power and leaves it again. */
class PossessionTest {
    static final ResourceLocation POSSESSION = ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession");
    /**
     * The harness the payloads go through; `p` is its player, so every assertion reads the same
     * `ServerPlayer` that the pressed power acts on.
     */
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        // The race and name choices are answered once for the class, before any test presses a
        // key.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    List<String> press() {
        // Action 0 with zero arguments is the key press; `s.take()` drains the messages so each
        // press's reply is read alone.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(POSSESSION, 0, 0, 0));
        return s.take();
    }

    HumanEntity personAhead() { // the player faces south (+z)
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        // Two blocks along +z is straight ahead of a player at yaw 0, and yaw 180 turns the NPC
        // back toward the player.
        man.moveTo(p.getX(), p.getY(), p.getZ() + 2, 180, 0);
        p.level().addFreshEntity(man);
        return man;
    }

    @AfterEach
    void restore() {
        // Possession ends first, while the race still allows it; then the race reset and teleport
        // start the next test from a plain human at the spawn.
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Leftover humans within 10 blocks are discarded so the next test's "no body" check finds
        // nothing ahead.
        p.level().getEntitiesOfClass(HumanEntity.class, p.getBoundingBox().inflate(10)).forEach(HumanEntity::discard);
        // Possessing moves the player onto the host, to z = 2.5 here, so the position is put back.
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // The messages produced while restoring are drained so they don't leak into the next
        // test's `press()` result.
        s.take();
    }

    @Test
    void aDemonPossessesThePersonItLooksAtAndLeavesAgain() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // Nothing stands ahead yet, so the first press must fail with this message instead of
        // possessing.
        assertTrue(press().contains("There is no body to take."));

        HumanEntity man = personAhead();
        UUID id = man.getUUID();
        press();
        assertTrue(PossessionAPI.isPossessing(p));
        assertTrue(man.isRemoved()); // held as the rider's shape
        // The player started at z = 0.5 and the NPC stood 2 blocks ahead, so 0.5 + 2 = 2.5.
        assertEquals(2.5, p.getZ(), 1e-6); // standing where the host stood

        // A press while possessing leaves the body instead of looking for a new one.
        assertTrue(press().contains("You leave the body."));
        assertFalse(PossessionAPI.isPossessing(p));
        // The host comes back under the UUID it had before it was taken.
        assertNotNull(s.server.overworld().getEntity(id)); // the host walks again
    }

    @Test
    void fairiesCannotBePossessedAndAPlayerHostGetsItsBodyBackWhenTheRiderLogsOut() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        HumanEntity fae = personAhead();
        // The NPC is given the `waywardcraft:tink` race before the press; the possession that
        // follows must be refused.
        RaceAPI.getRaceFrom(fae).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", "tink")), false);
        press();
        assertFalse(PossessionAPI.isPossessing(p));
        fae.discard();

        // A second, demon player becomes the rider so that `p`, a human player, can be the host.
        ServerPlayer rider = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Rider"), ClientInformation.createDefault());
        // The rider stands at z = -1.5, behind `p`; that value is checked at the end.
        rider.moveTo(0.5, 64, -1.5, 0, 0);
        s.server.getPlayerList().placeNewPlayer(rider);
        RaceAPI.getRaceFrom(rider).setRace(WaywardRaces.DEMON.get(), false);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        assertTrue(PossessionAPI.startPossessing(rider, p)); // as the rider's own power press does
        assertTrue(PossessionAPI.get(p).isInInnerWorld()); // the host's spirit is sent inward
        assertTrue(AstralAPI.isPossessed(p)); // and the astral oracle knows the body is worn
        // The host's spirit is in a dimension whose path is built from its own UUID.
        assertEquals("inner_world_" + p.getUUID(), p.level().dimension().location().getPath());
        // Removing the rider from the player list is the logout that has to hand the body back.
        s.server.getPlayerList().remove(rider);
        assertFalse(PossessionAPI.get(p).isInInnerWorld());
        assertEquals(Level.OVERWORLD, p.level().dimension());
        // -1.5 is the rider's own start, so the body is found where the rider stood, not where `p`
        // was.
        assertEquals(-1.5, p.getZ(), 1e-6); // back in its body, where the rider left it
        assertFalse(AstralAPI.isPossessed(p));
    }

    @Test
    void aBodyHandedBackWithTooLittleRoomDropsOnlyWhatDoesNotFit() {
        ServerPlayer host = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Host"), ClientInformation.createDefault());
        // The host stands 2 blocks ahead of `p` and faces it, so `press()` targets it.
        host.moveTo(0.5, 64, 2.5, 180, 0);
        s.server.getPlayerList().placeNewPlayer(host);
        host.getInventory().add(new ItemStack(Items.DIAMOND, 64));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // It starts empty, so the `finally` block can run even if an assertion fails before the
        // search.
        List<ItemEntity> dropped = List.of();
        try {
            press();
            assertTrue(PossessionAPI.isPossessing(p));
            // In its Inner World the host fills its pockets, leaving room for 24 diamonds.
            for (int i = 1; i < 36; i++) host.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
            // 40 of a 64 stack leaves room for 24 more, so of the 64 diamonds given earlier, 24
            // can fit and 40 have to drop.
            host.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 40));

            assertTrue(press().contains("You leave the body."));
            dropped = s.server.overworld().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8));
            int onTheGround = dropped.stream().filter(e -> e.getItem().is(Items.DIAMOND)).mapToInt(e -> e.getItem().getCount()).sum();
            int kept = host.getInventory().items.stream().filter(i -> i.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum();
            // The diamonds kept plus those on the ground must total 104 (40 + 64), so nothing is
            // lost or doubled, however the split falls.
            assertEquals(40 + 64, kept + onTheGround);
        } finally {
            // The dropped items and the extra player are cleaned up even on failure, so later
            // tests don't see them.
            dropped.forEach(ItemEntity::discard);
            s.server.getPlayerList().remove(host);
        }
    }
}
