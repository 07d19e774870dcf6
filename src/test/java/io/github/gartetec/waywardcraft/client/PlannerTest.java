/*
 * Covers the schematic planner's client side against a game whose folder is a fresh temporary
 * directory, so schematic files are written and read there. A test writes a .litematic file, loads
 * it through the planner screen, and then places, lists, shows or takes down the build. Other
 * cases check plan moves on crouch-scroll and two-corner scans saved back to a file. Loading and
 * fetching finish on another thread, so await() keeps ticking until a condition holds. scroll()
 * and use() post the host's input events and report whether the mod canceled them. restore()
 * discards the active and scanning state, clears the scanned blocks and removes each plan the
 * player owns.
 */
package io.github.gartetec.waywardcraft.client;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.build.Blueprint;
import io.github.gartetec.waywardcraft.build.BuildPlans;
import io.github.gartetec.waywardcraft.build.LitematicWriter;
import io.github.gartetec.waywardcraft.build.Placement;
import io.github.gartetec.waywardcraft.build.SchematicReader;
import io.github.gartetec.waywardcraft.client.build.ClientBuilds;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SBlueprintChunkPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildActionPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildPlacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Planner builds: a loaded schematic's upload on placing, the build list, a placed build's blueprint fetched for its hologram; shift-scroll and scanning corners into a file. */
class PlannerTest {
    /**
     * Created before the boot so the game can be started with this folder as its game directory;
     * deleted after all tests.
     */
    static final Path GAME = tempDir();
    static final Start START = Start.boot("--client", "--op", "--gameDir", GAME.toString());
    static final Minecraft MC = START.minecraft();
    /**
     * The two scan corners; restore() turns both back into air on the client level.
     */
    static final BlockPos[] SCANNED = {new BlockPos(6, 64, 6), new BlockPos(6, 65, 7)};

    static { FirstLogin.answer(START); }

    static Path tempDir() {
        // A static field initialiser cannot throw a checked exception, so the failure is rethrown
        // unchecked.
        try { return Files.createTempDirectory("waywardcraft-game"); } catch (Exception e) { throw new RuntimeException(e); }
    }

    @AfterAll
    static void deleteGameDir() throws Exception {
        // Reverse path order deletes children before their folders, since a folder that still has
        // entries is not deleted.
        try (var s = Files.walk(GAME)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }

    @AfterEach
    void restore() {
        MC.setScreen(null);
        if (ClientBuilds.active() != null) ClientBuilds.discard();
        ClientBuilds.cancelScan();
        MC.player.setShiftKeyDown(false);
        MC.hitResult = null;
        for (BlockPos at : SCANNED) MC.level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        // Removes each of the player's plans through the same payload the planner's buttons send.
        for (BuildPlans.Plan p : BuildPlans.get(START.server).of(START.player().getUUID()))
            PacketDistributor.sendToServer(new C2SBuildActionPayload(p.id, "remove"));
        START.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        START.run("tick 1");
    }

    /** A column of cobblestone of that height, as a schematic file the player keeps in the game's schematics folder. */
    static Blueprint schematic(String name, int height) throws Exception {
        // A builder one block wide and deep; the loop fills each y from 0 to height - 1, so height
        // 3 gives three stacked blocks.
        Blueprint.Builder b = new Blueprint.Builder(name, 1, height, 1);
        for (int y = 0; y < height; y++) b.set(0, y, 0, Blocks.COBBLESTONE.defaultBlockState());
        Blueprint bp = b.build();
        // Creates the schematics folder if needed and writes name.litematic there, where the
        // planner's Files list finds it.
        LitematicWriter.write(bp, "Player", Files.createDirectories(GAME.resolve("schematics")).resolve(name + ".litematic"));
        return bp;
    }

    /** The planner in hand, used on the client. */
    static void openPlanner() {
        START.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.SCHEMATIC_PLANNER.get()));
        START.run("tick 1");
        // Uses the item on the client, then takes the screen output so callers start with nothing
        // pending.
        MC.player.getMainHandItem().use(MC.level, MC.player, InteractionHand.MAIN_HAND);
        START.take();
    }

    /** Ticks until the work the client handed to another thread is back (at most five seconds). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of a 10 ms sleep plus one tick, so at least five seconds; each tick
        // lets the client take in what the other thread finished.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            START.run("tick 1");
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    static void loadFile(String name) throws InterruptedException {
        START.run("click Files");
        START.run("click " + name + ".litematic");
        // Loading finishes off the client thread, so the test waits for an active build before
        // going on.
        await(() -> ClientBuilds.active() != null);
    }

    @Test
    void aLoadedSchematicIsUploadedWhenPlacedAndListedUnderBuilds() throws Exception {
        schematic("tower", 3);
        openPlanner();
        loadFile("tower");
        BlockPos at = MC.player.blockPosition();
        // A freshly loaded build sits at the player's block with no rotation or mirror.
        assertEquals(new Placement(at, Rotation.NONE, Mirror.NONE), ClientBuilds.placement());
        START.run("click Turn right");
        List<String> out = new java.util.ArrayList<>(START.run("click Place build"));
        out.addAll(START.run("tick 1")); // the server's request answered, the placement made
        List<BuildPlans.Plan> plans = BuildPlans.get(START.server).of(START.player().getUUID());
        // Placing creates exactly one plan for the player.
        assertEquals(1, plans.size());
        BuildPlans.Plan plan = plans.get(0);
        assertEquals(List.of("Sending the blueprint to the server...",
                "[Schematic Planner] | Files | Place | Materials | Builds | Refresh | Scan area... | Show | Choose | Clear: on | Take down",
                "Placed \"tower\" (build #" + plan.id + "). Choose it in the planner, then use the planner on a construct."), out);
        // The earlier Turn right is stored in the plan as a 90-degree clockwise rotation.
        assertEquals(new Placement(at, Rotation.CLOCKWISE_90, Mirror.NONE), plan.placement);
        // The server keeps the uploaded blueprint under its hash; the three-block tower gives
        // sizeY 3.
        assertEquals(3, BuildPlans.blueprint(START.server, plan.hash).sizeY);
        assertEquals(List.of("Took down \"tower\".", "[Schematic Planner] | Files | Place | Materials | Builds | Refresh | Scan area..."),
                START.run("click Take down"));
    }

    @Test
    void showingABuildPlacedFromAnotherGameFetchesItsBlueprint() throws Exception {
        // An empty 2 by 2 by 2 blueprint, serialised; its hash is taken from exactly these bytes.
        byte[] bytes = new Blueprint.Builder("shed", 2, 2, 2).build().toBytes();
        String hash = Blueprint.hash(bytes);
        // Placed from another game: this one has never read that blueprint.
        PacketDistributor.sendToServer(new C2SBuildPlacePayload(hash, "shed", new Placement(new BlockPos(4, 64, 4), Rotation.NONE, Mirror.NONE).save(), true));
        PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(hash, 0, 1, bytes));
        openPlanner();
        START.run("click Builds");
        // The client has no copy under that hash, so Show must fetch it from the server.
        assertNull(ClientBuilds.read(hash));
        START.run("click Show");
        await(() -> ClientBuilds.shownBlueprint() != null);
        assertEquals("shed", ClientBuilds.shownBlueprint().blueprint().name);
        assertEquals(new BlockPos(4, 64, 4), ClientBuilds.shownPlacement().origin());
        assertEquals(List.of("[Schematic Planner] | Files | Place | Materials | Builds | Refresh | Scan area... | Show | Choose | Clear: on | Take down"),
                START.run("click Hide"));
        assertNull(ClientBuilds.shownBlueprint());
    }

    @Test
    void crouchScrollPushesThePlanAndUseWhileScanningSetsCornersSavedAsAFile() throws Exception {
        schematic("wall", 2);
        openPlanner();
        loadFile("wall");
        MC.setScreen(null);
        BlockPos at = ClientBuilds.placement().origin();
        // Without crouching the event is not canceled, so the scroll goes to the host.
        assertFalse(scroll(), "not crouching: the hotbar scrolls");
        MC.player.setShiftKeyDown(true);
        assertTrue(scroll());
        // A crouched scroll moves the origin one block toward the way the player faces.
        assertEquals(at.relative(MC.player.getDirection()), ClientBuilds.placement().origin());
        // Scan: two blocks the client has (as a chunk update brings them), corner to corner.
        BlockPos a = SCANNED[0], b = SCANNED[1];
        // Set on the client level only; the scan reads the client's blocks.
        MC.level.setBlock(a, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        MC.level.setBlock(b, Blocks.OBSIDIAN.defaultBlockState(), 3);
        openPlanner();
        START.run("click Builds");
        START.run("click Scan area...");
        // Starting a scan closes the planner, so later uses go to the world.
        assertNull(MC.screen);
        assertTrue(use(a));
        // The second corner opens the name dialog; if use(b) were not taken, the empty list would
        // fail the assertion.
        assertEquals(List.of("[Schematic Planner] | Name | Save | Cancel"), use(b) ? START.take() : List.of());
        START.run("click Save");
        assertEquals("Saved as scan.litematic.", MC.player.overlayMessage().getString());
        Blueprint saved = SchematicReader.read(GAME.resolve("schematics/scan.litematic"));
        // From a = (6, 64, 6) to b = (6, 65, 7) the box spans x 6 to 6, y 64 to 65 and z 6 to 7,
        // so its size is 1, 2, 2.
        assertEquals(List.of(1, 2, 2), List.of(saved.sizeX, saved.sizeY, saved.sizeZ));
        assertEquals(Blocks.STONE_BRICKS.defaultBlockState(), saved.get(0, 0, 0));
        // Positions are relative to the lower corner: b minus a is (0, 1, 1).
        assertEquals(Blocks.OBSIDIAN.defaultBlockState(), saved.get(0, 1, 1));
        // Use with nothing aimed at stops a scan.
        openPlanner();
        START.run("click Builds");
        START.run("click Scan area...");
        // Using with nothing aimed at is still taken by the mod, and it ends the scan.
        assertTrue(use(null));
        assertFalse(ClientBuilds.scanning());
    }

    /** The host's mouse wheel turned up once outside a screen; whether the mod took it. */
    static boolean scroll() {
        // A canceled event means the mod took the scroll and the host will not handle it.
        return NeoForge.EVENT_BUS.post(new InputEvent.MouseScrollingEvent(0, 1, false, false, false, 0, 0)).isCanceled();
    }

    /** The host's use key, aimed at that block (or at nothing); whether the mod took it. */
    static boolean use(BlockPos at) {
        // Sets the client's hit result the way a look at the block would, or clears it for null,
        // before posting the use event.
        MC.hitResult = at == null ? null : new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, null, InteractionHand.MAIN_HAND)).isCanceled();
    }
}
