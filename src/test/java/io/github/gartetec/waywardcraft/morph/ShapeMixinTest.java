/*
 * Tests that wearing a spider's shape gives the player the spider's box and lets it climb a wall
 * it walks into, and that the arachne race stands on, climbs and moves freely through cobwebs
 * unless it sneaks. Each test sets a race or possesses a mob, then places stone or cobweb in the
 * small block region near the origin that restore clears. It moves the player with teleports and
 * direct travel or move calls and checks position, velocity or box size. The class-wide join
 * answers the species and name payloads once, so the player already has a race to swap. Restore
 * then undoes possession, race, mobs, blocks and input flags before the next test.
 */
package io.github.gartetec.waywardcraft.morph;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shape and arachne mixins: a spider's shape sizes the box and climbs walls; an arachne's webs hold and carry it. */
class ShapeMixinTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    void race(String id) {
        // Looks the race up by its waywardcraft:id key in the race registry and sets it on the
        // player, with the same false flag every other setRace call in these tests passes.
        RaceAPI.getRaceFrom(p).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    /** An angel possesses a still spider at eye level two blocks south and wears its shape. */
    void wearSpider() {
        race("angel");
        Mob spider = EntityType.SPIDER.create(p.level());
        // Centres the spider's box on the player's eye height two blocks ahead at z 2.5, so the
        // player's level look line, at yaw 0 and pitch 0, runs through its middle.
        spider.moveTo(0.5, p.getEyeY() - spider.getBbHeight() / 2, 2.5, 180, 0);
        // With no AI the spider stays where it was placed until the possession payload arrives.
        spider.setNoAi(true);
        p.level().addFreshEntity(spider);
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "possession"), 0, 0, 0));
        // Fails here if the possession did not take, before any test relies on the shape.
        assertSame(EntityType.SPIDER, ShapeTraits.shapeOf(p).getType());
    }

    /** Stands at (0.5, 64, z) facing south, still. */
    void at(double y, double z) {
        // The teleport also resets yaw and pitch to 0, so the player faces +z, toward the wall the
        // tests build at z 2.
        p.teleportTo(s.server.overworld(), 0.5, y, z, 0, 0);
        // Clearing velocity and fall distance keeps momentum or a fall from earlier steps out of
        // the next walk.
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    /** The player's own movement, as its client steps it each tick, ticks times. */
    void walk(Vec3 input, int ticks) {
        // Calls travel directly for each tick, so only the movement step runs and not a whole
        // server tick.
        for (int i = 0; i < ticks; i++) p.travel(input);
    }

    @AfterEach
    void restore() {
        if (PossessionAPI.isPossessing(p)) PossessionAPI.stopPossessing(p, true);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Discards every mob within 10 blocks of the player's box, including a possessed spider,
        // so the next wear finds only its own target.
        p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(10)).forEach(Mob::discard);
        // The box from (0, 64, 0) to (0, 68, 2) covers both the five-block stone wall at z 2 and
        // the cobweb at (0, 64, 0); immutable copies are taken because betweenClosed reuses one
        // mutable position.
        for (BlockPos b : BlockPos.betweenClosed(0, 64, 0, 0, 68, 2)) p.level().removeBlock(b.immutable(), false);
        p.setShiftKeyDown(false);
        p.setJumping(false);
        s.run("tick 1");
        at(64, 0.5);
        // Drains the messages gathered during the test so the next one starts with none.
        s.take();
    }

    @Test
    void aSpidersShapeTakesItsBoxAndClimbsTheWallItIsPressedAgainst() {
        wearSpider();
        // The worn box is the spider's 0.9 high and 1.4 wide instead of the player's own.
        assertEquals(0.9, p.getBoundingBox().getYsize(), 1e-6);
        assertEquals(1.4, p.getBoundingBox().getXsize(), 1e-6);
        p.setShiftKeyDown(true);
        s.run("tick 1"); // crouching keeps the shape's standing box
        assertEquals(0.9, p.getBbHeight(), 1e-6);
        p.setShiftKeyDown(false);
        s.run("tick 1");
        // A five-block stone column at x 0, z 2, from y 64 to 68, gives the player a wall to press
        // against.
        for (int y = 64; y <= 68; y++) p.level().setBlock(new BlockPos(0, y, 2), Blocks.STONE.defaultBlockState(), 3);
        at(64, 1.9);
        walk(new Vec3(0, 0, 1), 10);
        // Ten ticks of walking into the wall must lift the player more than 1.5 blocks above its
        // start at 64.
        assertTrue(p.getY() > 65.5, "climbed to " + p.getY());
        PossessionAPI.stopPossessing(p, true);
        // Once possession stops, the box goes back to the player's own 1.8 standing height.
        assertEquals(1.8, p.getBbHeight(), 1e-6);
    }

    @Test
    void onlyAClimbingShapePressedToAWallGoesUp() {
        for (int y = 64; y <= 68; y++) p.level().setBlock(new BlockPos(0, y, 2), Blocks.STONE.defaultBlockState(), 3);
        at(64, 1.9); // in its own body the wall stops the player
        walk(new Vec3(0, 0, 1), 10);
        // The same ten ticks of walking leave the player's own body at exactly y 64 and z 1.9,
        // neither lifted nor moved.
        assertEquals(64, p.getY(), 1e-6);
        assertEquals(1.9, p.getZ(), 1e-6);
        wearSpider();
        // Starting at z 0.5 keeps the spider shape well away from the wall, two blocks up in open
        // air.
        at(66, 0.5);
        walk(Vec3.ZERO, 5); // in open air: nothing to cling to, so it falls
        assertTrue(p.getY() < 65.5, "fell to " + p.getY());
    }

    @Test
    void anArachneWalksFreeThroughAWebThatSlowsOthers() {
        p.level().setBlock(new BlockPos(0, 64, 0), Blocks.COBWEB.defaultBlockState(), 3);
        // The player stands in the web's block after restore, so the web acts on this sideways
        // speed of 0.4 during the next tick.
        p.setDeltaMovement(0.4, 0, 0);
        s.run("tick 1");
        // A human keeps a quarter of the speed, 0.1 of 0.4.
        assertEquals(0.1, p.getDeltaMovement().x, 1e-6, "a human is caught");
        race("arachne");
        p.setDeltaMovement(0.4, 0, 0);
        s.run("tick 1");
        // The same push on an arachne keeps the full 0.4.
        assertEquals(0.4, p.getDeltaMovement().x, 1e-6);
    }

    @Test
    void anArachneStandsOnAWebFromAboveAndClimbsWithinIt() {
        p.level().setBlock(new BlockPos(0, 64, 0), Blocks.COBWEB.defaultBlockState(), 3);
        race("arachne");
        // The web fills y 64 to 65, so a one-block drop from 65.5 would end at 64.5 unless the
        // web's top holds the player.
        at(65.5, 0.5);
        p.move(MoverType.SELF, new Vec3(0, -1, 0));
        assertEquals(65, p.getY(), 1e-6, "the web holds it up");
        at(64, 0.5);
        p.setJumping(true);
        // Three travel steps with jump held inside the web must raise the arachne above 64.3.
        walk(Vec3.ZERO, 3);
        assertTrue(p.getY() > 64.3, "climbed to " + p.getY());
    }

    @Test
    void aWebGivesWayToASneakingArachneAndToOthers() {
        p.level().setBlock(new BlockPos(0, 64, 0), Blocks.COBWEB.defaultBlockState(), 3);
        race("arachne");
        p.setShiftKeyDown(true);
        at(65.5, 0.5);
        p.move(MoverType.SELF, new Vec3(0, -1, 0));
        // Sneaking, the arachne takes the whole one-block drop, from 65.5 to 64.5.
        assertEquals(64.5, p.getY(), 1e-6, "sneaking falls through");
        at(64, 0.5);
        p.setJumping(true);
        walk(Vec3.ZERO, 3);
        assertEquals(64, p.getY(), 1e-6, "no climbing while sneaking");
        p.setShiftKeyDown(false);
        // The jump flag set above is still on, so the human is also checked with jump held inside
        // the web.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        at(65.5, 0.5);
        p.move(MoverType.SELF, new Vec3(0, -1, 0));
        assertEquals(64.5, p.getY(), 1e-6);
        at(64, 0.5);
        walk(Vec3.ZERO, 3);
        assertEquals(64, p.getY(), 1e-6);
    }
}
