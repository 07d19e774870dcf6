/*
 * Acts as the schematic planner's client by sending its packets straight to the server. It places
 * a blueprint, uploads its bytes in chunks, runs build actions, and then has a construct build the
 * placed plan. A placement whose blueprint hash the server doesn't know yet waits until an upload
 * of that hash finishes, and the finished upload creates the plan; an upload with no waiting
 * placement is only stored. The tests check the chat lines, the plans stored for the player, and
 * the blocks a construct places over time. `restore` removes every plan the player owns and every
 * construct nearby.
 */
package io.github.gartetec.waywardcraft.build;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.construct.ConstructControlTest;
import io.github.gartetec.waywardcraft.construct.ConstructOrders;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SBlueprintChunkPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildActionPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildPlacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The planner's uploads, placements and build actions as the client sends them, and a construct set to build. */
class BuildControlTest {
    /**
     * Static, so every test in the class shares one booted server and player.
     */
    static final Start S = Start.boot("--op");
    /**
     * Counts the blueprints made so far; it sets each one's name and height, so every call gives
     * different bytes and a new hash.
     */
    static int made;

    /** A small blueprint as the planner reads it from a file: a different one each call. */
    static byte[] blueprint() throws Exception {
        // The size is 2 wide, 1 + made high and 2 deep, so after the first call it is always at
        // least 2 high.
        Blueprint.Builder b = new Blueprint.Builder("hut" + (++made), 2, 1 + made, 2);
        b.set(0, 0, 0, Blocks.COBBLESTONE.defaultBlockState());
        b.set(1, 0, 1, Blocks.COBBLESTONE.defaultBlockState());
        return b.build().toBytes();
    }

    static List<String> place(String hash, String name) {
        // Every placement puts the blueprint's origin at 5, 64, 5 with no rotation or mirror.
        PacketDistributor.sendToServer(new C2SBuildPlacePayload(hash, name,
                new Placement(new BlockPos(5, 64, 5), Rotation.NONE, Mirror.NONE).save(), true));
        return S.take();
    }

    /** Sends the bytes in two chunks, the second first, as the planner answers the server's request. */
    static List<String> upload(String hash, byte[] bytes) {
        // Splits the bytes in half; sending chunk 1 of 2 before chunk 0 checks that the server
        // puts chunks together by index, not by the order they arrive.
        int half = bytes.length / 2;
        PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(hash, 1, 2, Arrays.copyOfRange(bytes, half, bytes.length)));
        PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(hash, 0, 2, Arrays.copyOfRange(bytes, 0, half)));
        return S.take();
    }

    /**
     * Assumes the player's newest plan is last in the list; it would throw if the player had no
     * plans.
     */
    static int newest() {
        List<BuildPlans.Plan> plans = BuildPlans.get(S.server).of(S.player().getUUID());
        return plans.get(plans.size() - 1).id;
    }

    @AfterEach
    void restore() {
        // Removes plans through the same "remove" action the planner sends, and the messages this
        // causes are drained below.
        for (BuildPlans.Plan p : BuildPlans.get(S.server).of(S.player().getUUID()))
            PacketDistributor.sendToServer(new C2SBuildActionPayload(p.id, "remove"));
        S.player().getInventory().clearContent();
        // Only living constructs within 32 blocks of the origin are found, which covers those the
        // build tests raise.
        for (ConstructEntity c : S.player().serverLevel().getEntitiesOfClass(ConstructEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(0, 64, 0)).inflate(32), ConstructEntity::isAlive)) c.discard();
        S.take();
    }

    @Test
    void placingUploadsAnUnknownBlueprintThenPlacesIt() throws Exception {
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        byte[] bytes = blueprint();
        String hash = Blueprint.hash(bytes);
        // The server doesn't know the hash yet, so it asks for the blueprint instead of placing
        // it.
        assertEquals(List.of("Sending the blueprint to the server..."), place(hash, "Hut"));
        // The finished upload creates the waiting placement and selects the new plan on the
        // planner in hand.
        List<String> out = upload(hash, bytes);
        int id = newest();
        assertEquals(List.of("Placed \"Hut\" (build #" + id + "). Choose it in the planner, then use the planner on a construct."), out);
        assertEquals(id, BuildControl.selected(p.getMainHandItem()));
        BuildPlans.Plan plan = BuildPlans.get(S.server).get(id);
        assertEquals(new BlockPos(5, 64, 5), plan.placement.origin());
        // Known now: a second placement needs no upload.
        assertTrue(place(hash, "Hut two").get(0).startsWith("Placed \"Hut two\""));
    }

    @Test
    void badUploadsAreRefused() throws Exception {
        byte[] bytes = blueprint();
        String hash = Blueprint.hash(bytes);
        place(hash, "Hut");
        byte[] broken = bytes.clone();
        // Flipping the lowest bit of the last byte makes the bytes no longer match the hash they
        // were announced under.
        broken[broken.length - 1] ^= 1;
        assertEquals(List.of("The blueprint arrived damaged; try again."), upload(hash, broken));
        byte[] junk = "not a blueprint at all".getBytes();
        // This junk is sent under its own hash, so it passes the hash check and fails only when
        // the server tries to read it.
        assertEquals(List.of("The server couldn't read that blueprint."), upload(Blueprint.hash(junk), junk));
        assertFalse(BuildPlans.has(S.server, hash));
        assertTrue(BuildPlans.get(S.server).of(S.player().getUUID()).isEmpty());
    }

    @Test
    void plannerActionsOnABuild() throws Exception {
        byte[] bytes = blueprint();
        place(Blueprint.hash(bytes), "Hut");
        upload(Blueprint.hash(bytes), bytes);
        int id = newest();
        S.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "select"));
        assertEquals(List.of("Chosen: \"Hut\". Use the planner on a construct to set it building."), S.take());
        assertEquals(id, BuildControl.selected(S.player().getMainHandItem()));
        PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "clear"));
        assertFalse(BuildPlans.get(S.server).get(id).clear);
        // No such build, or an unknown action: nothing happens.
        PacketDistributor.sendToServer(new C2SBuildActionPayload(id + 100, "remove"));
        PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "burn"));
        assertEquals(List.of(), S.take());
        PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "remove"));
        assertEquals(List.of("Took down \"Hut\"."), S.take());
        assertNull(BuildPlans.get(S.server).get(id));
    }

    @Test
    void thePlannerSetsAConstructBuilding() throws Exception {
        ConstructEntity c = ConstructControlTest.raise();
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        S.take();
        // Clicked before any build is selected, so the construct is told to wait for a choice.
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertEquals(List.of("Choose one of your builds in the planner first."), S.take());
        byte[] bytes = blueprint();
        place(Blueprint.hash(bytes), "Hut");
        upload(Blueprint.hash(bytes), bytes);
        // After the upload selects the new plan, the same click sets the construct to the BUILDER
        // job with that plan's id.
        p.interactOn(c, InteractionHand.MAIN_HAND);
        assertTrue(S.take().get(0).endsWith(" will work on \"Hut\"."));
        assertEquals(ConstructOrders.Job.BUILDER, c.orders().job);
        assertEquals(newest(), c.orders().buildId);
        c.discard();
    }

    @Test
    void aDownloadedBuildIsSavedAsALitematicThePlannerReadsBack() throws Exception {
        Blueprint bp = Blueprint.fromBytes(blueprint());
        // Writes the blueprint to a temporary ".litematic" file and reads it back to check that
        // nothing is lost on the way.
        Path file = Files.createTempFile("hut", ".litematic");
        LitematicWriter.write(bp, "Player", file);
        Blueprint back = SchematicReader.read(file);
        assertArrayEquals(new int[] {bp.sizeX, bp.sizeY, bp.sizeZ}, new int[] {back.sizeX, back.sizeY, back.sizeZ});
        // Compares every cell by index, from 0 up to the blueprint's volume.
        for (int i = 0; i < bp.volume(); i++) assertEquals(bp.get(i), back.get(i), "cell " + i);
        Files.delete(file);
    }

    @Test
    void aConstructClearsAndStampsTheBuildFromItsPack() throws Exception {
        ConstructEntity c = ConstructControlTest.raise();
        ServerPlayer p = S.player();
        // Stone at 6, 65, 5 lies inside the blueprint's box, since it is at least 2 high, so the
        // construct has to clear it.
        p.level().setBlock(new BlockPos(6, 65, 5), Blocks.STONE.defaultBlockState(), 3); // in the way
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        byte[] bytes = blueprint();
        place(Blueprint.hash(bytes), "Hut");
        upload(Blueprint.hash(bytes), bytes);
        p.interactOn(c, InteractionHand.MAIN_HAND);
        // After 200 ticks the construct has cleared the way but has no cobblestone, so the site
        // lists both missing blocks.
        S.run("tick 200");
        BuildSite site = BuildSite.get(S.server, newest());
        assertEquals(java.util.Map.of(Items.COBBLESTONE, 2), site.missing, "it reports what it lacks");
        assertTrue(p.level().getBlockState(new BlockPos(6, 65, 5)).isAir(), "cleared");
        c.inventory().addItem(new ItemStack(Items.COBBLESTONE, 2));
        // 700 ticks is more than the 600 ticks, half a minute, before a task that lacked its block
        // is tried again.
        S.run("tick 700"); // a task that lacked its block is tried again after half a minute
        assertTrue(p.level().getBlockState(new BlockPos(5, 64, 5)).is(Blocks.COBBLESTONE));
        // The blueprint's two cells at 0,0,0 and 1,0,1 land at the origin and at origin + (1, 0,
        // 1).
        assertTrue(p.level().getBlockState(new BlockPos(6, 64, 6)).is(Blocks.COBBLESTONE));
        assertEquals(0, site.remaining);
        for (BlockPos at : List.of(new BlockPos(5, 64, 5), new BlockPos(6, 64, 6)))
            p.level().setBlock(at, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void loggingOutDropsAHalfDoneUploadAndItsPlacement() throws Exception {
        byte[] bytes = blueprint();
        String hash = Blueprint.hash(bytes);
        place(hash, "Hut");
        int half = bytes.length / 2;
        // Only the first chunk is sent before the logout, so the upload is left half done.
        PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(hash, 0, 2, Arrays.copyOfRange(bytes, 0, half)));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(S.player()));
        // The second chunk alone can't finish the upload, because the first half was dropped at
        // logout.
        PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(hash, 1, 2, Arrays.copyOfRange(bytes, half, bytes.length)));
        assertFalse(BuildPlans.has(S.server, hash), "the first half was dropped");
        // A full upload now stores the blueprint but says nothing, since the placement that waited
        // for it was dropped too.
        assertEquals(List.of(), upload(hash, bytes), "stored, but no placement waits for it");
        assertTrue(BuildPlans.has(S.server, hash));
        assertTrue(BuildPlans.get(S.server).of(S.player().getUUID()).isEmpty());
    }
}
