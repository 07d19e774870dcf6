/*
 * Keeps the build planner's client state in static fields: schematics read from the game's
 * schematics folder, the active blueprint and its placement, the server's list of builds, one
 * previewed build, and a two-corner scan. Parsing runs on a worker thread through
 * CompletableFuture, and the results are applied on the Minecraft client thread, where the rest of
 * the state is read and written. READ caches each parsed blueprint by hash, so a later server
 * request for its bytes (upload) or a preview lookup can find it. Each change that renderers draw
 * calls changed() to bump version, and async results rebuild an open PlannerScreen.
 */
package io.github.gartetec.waywardcraft.client.build;

import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.build.Blueprint;
import io.github.gartetec.waywardcraft.build.Placement;
import io.github.gartetec.waywardcraft.build.SchematicReader;
import io.github.gartetec.waywardcraft.network.C2SBlueprintChunkPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildActionPayload;
import io.github.gartetec.waywardcraft.network.C2SBuildPlacePayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The planner's client state. Read schematics are cached by hash.
 */
public final class ClientBuilds {
    private ClientBuilds() {
    }

    /** A schematic already read into memory. */
    public record Loaded(Blueprint blueprint, byte[] bytes, String hash) {
    }

    /**
     * Entries are only ever added, never removed, so a blueprint's bytes stay available for upload
     * even after place or discard clears active.
     */
    private static final Map<String, Loaded> READ = new HashMap<>();

    @Nullable
    private static Loaded active;
    /**
     * Stays at ZERO until a load sets the origin to the player's block.
     */
    private static Placement placement = Placement.ZERO;
    private static String name = "";
    /**
     * Sent as-is with the place payload; only toggleClear flips it.
     */
    private static boolean clear = true;
    private static boolean shown = true;
    private static String status = "";
    private static List<CompoundTag> builds = List.of();
    private static int version;

    /**
     * A failure to create the directory is swallowed and the path is still returned, so later
     * walks or writes surface their own IOException.
     */
    public static Path folder() {
        Path dir = Minecraft.getInstance().gameDirectory.toPath().resolve("schematics");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
        }
        return dir;
    }

    /** The schematics in the folder, relative to it, up to four levels deep. */
    public static List<Path> files() {
        Path dir = folder();
        List<Path> out = new ArrayList<>();
        // maxDepth 4 counts the file itself, so a file can sit at most three subfolders down; the
        // cap of 1000 is applied in walk order before sorting, so with more files the kept set is
        // not the alphabetically first.
        try (Stream<Path> s = Files.walk(dir, 4)) {
            s.filter(Files::isRegularFile)
                    .filter(SchematicReader::readable)
                    .limit(1000)
                    .forEach(p -> out.add(dir.relativize(p)));
        } catch (IOException ignored) {
        }
        out.sort((a, b) -> a.toString().compareToIgnoreCase(b.toString()));
        return out;
    }

    /** Parse off-thread, then make it the active blueprint on the client thread. */
    public static void load(Path relative) {
        // Normalizing before the prefix check makes a relative path like "../x" resolve outside
        // the folder and be rejected.
        Path file = folder().resolve(relative).normalize();
        if (!file.startsWith(folder())) return; // not escaping the folder
        status = "Reading " + relative + "...";
        // The parse runs on the common pool, while whenCompleteAsync with the Minecraft instance
        // as executor moves the result handling onto the client thread, the only place these
        // statics are written.
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                Blueprint bp = SchematicReader.read(file);
                byte[] bytes = bp.toBytes();
                return new Loaded(bp, bytes, Blueprint.hash(bytes));
            } catch (Exception e) {
                // Keep the reader's message rather than only the exception's class name.
                throw new RuntimeException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
            }
        }).whenCompleteAsync((loaded, err) -> {
            if (err != null) {
                // supplyAsync wraps the thrown exception in a CompletionException; unwrapping it
                // yields the RuntimeException built above, whose message is the reader's.
                Throwable cause = err.getCause() != null ? err.getCause() : err;
                status = "Couldn't read it: " + cause.getMessage();
                WaywardCraft.LOG.warn("Couldn't read schematic {}: {}", file, cause.toString());
                var current = Minecraft.getInstance().screen;
                if (current instanceof PlannerScreen s) s.rebuild();
                return;
            }
            READ.put(loaded.hash(), loaded);
            active = loaded;
            name = loaded.blueprint().name;
            var player = Minecraft.getInstance().player;
            // Each load resets the placement to the player's block with no rotation or mirror, or
            // to the zero origin when there is no player.
            placement = new Placement(
                    player == null ? BlockPos.ZERO : player.blockPosition(),
                    Rotation.NONE, Mirror.NONE);
            shown = true;
            status = loaded.blueprint().name + ": "
                    + loaded.blueprint().sizeX + "x" + loaded.blueprint().sizeY + "x"
                    + loaded.blueprint().sizeZ + ", " + loaded.blueprint().solidCount() + " blocks";
            changed();
            var current = Minecraft.getInstance().screen;
            if (current instanceof PlannerScreen s) s.rebuild();
        }, Minecraft.getInstance());
    }

    @Nullable public static Loaded active() { return active; }
    public static Placement placement() { return placement; }
    public static String name() { return name; }
    public static void setName(String n) { name = n; }
    public static boolean clear() { return clear; }
    public static void toggleClear() { clear = !clear; }
    public static boolean shown() { return shown; }
    public static void toggleShown() { shown = !shown; changed(); }
    public static String status() { return status; }

    /** Bumped on every edit; renderers use it to know when to rebuild. */
    public static int version() { return version; }

    private static void changed() {
        version++;
    }

    public static void move(int dx, int dy, int dz) {
        placement = placement.moved(dx, dy, dz);
        changed();
    }

    public static void moveTo(net.minecraft.core.BlockPos p) {
        placement = new Placement(p, placement.rotation(), placement.mirror());
        changed();
    }

    public static void turn(Rotation by) {
        placement = placement.turned(by);
        changed();
    }

    public static void mirror(net.minecraft.world.level.block.Mirror m) {
        placement = placement.mirrored(m);
        changed();
    }

    /**
     * The READ entry survives, so a server request for these bytes can still be answered.
     */
    public static void discard() {
        active = null;
        status = "";
        changed();
    }

    /** Hand the placement off to the server. */
    public static void place() {
        // Nothing is sent without an active blueprint; only the hash goes out, and the server asks
        // for the bytes through upload if it needs them.
        if (active == null) return;
        PacketDistributor.sendToServer(new C2SBuildPlacePayload(
                active.hash(), name, placement.save(), clear));
        status = "Placed. Choose it on the Builds page, then use the planner on a construct.";
        active = null;
        changed();
    }

    /** Answer the server's request for the bytes of a blueprint read here, in chunks. */
    public static void upload(String hash) {
        Loaded l = READ.get(hash);
        if (l == null) {
            status = "The server wants a blueprint this game no longer has loaded: load it again.";
            return;
        }
        byte[] b = l.bytes();
        // Ceiling division into 30000-byte chunks: 65000 bytes gives (65000 + 29999) / 30000 = 3
        // chunks covering 0–30000, 30000–60000 and 60000–65000, while an empty array gives 0
        // chunks and sends nothing.
        int total = (b.length + 30000 - 1) / 30000;
        for (int i = 0; i < total; i++) {
            int from = i * 30000;
            int to = Math.min(b.length, from + 30000);
            PacketDistributor.sendToServer(new C2SBlueprintChunkPayload(
                    hash, i, total, java.util.Arrays.copyOfRange(b, from, to)));
        }
    }

    public static List<CompoundTag> builds() {
        return builds;
    }

    public static void setBuilds(List<CompoundTag> list) {
        // Stored as an unmodifiable copy, so later changes to the caller's list don't reach the
        // renderers.
        builds = List.copyOf(list);
        changed();
        var current = Minecraft.getInstance().screen;
        if (current instanceof PlannerScreen s) s.rebuild();
    }

    @Nullable
    public static Loaded read(String hash) {
        return READ.get(hash);
    }

    // === Preview in the world ======================================================

    // In-progress downloads, keyed by hash; an entry lasts until its last chunk arrives.
    private static final Map<String, byte[][]> DOWNLOADS = new HashMap<>();

    private static int shownBuild;
    @Nullable
    private static Placement shownPlacement;

    public static int shownBuild() {
        return shownBuild;
    }

    @Nullable
    public static Placement shownPlacement() {
        return shownPlacement;
    }

    /**
     * The previewed build's blueprint, or null until its bytes have arrived and been read.
     */
    @Nullable
    public static Loaded shownBlueprint() {
        // 0 is the "nothing previewed" marker that toggleShown sets.
        if (shownBuild == 0) return null;
        // The lookup goes by id through the current builds list, then by that build's hash in
        // READ, so it stays null until downloaded has cached the bytes.
        for (CompoundTag t : builds) {
            if (t.getInt("id") == shownBuild) return READ.get(t.getString("hash"));
        }
        return null;
    }

    public static void toggleShown(int id) {
        // Calling with the id already shown hides the preview.
        if (shownBuild == id) {
            shownBuild = 0;
            shownPlacement = null;
            changed();
            return;
        }
        // The loop doesn't stop at the first match, so with duplicate ids the last one wins; if no
        // entry has the id, the previous preview stays as it was.
        for (CompoundTag t : builds) {
            if (t.getInt("id") != id) continue;
            shownBuild = id;
            shownPlacement = Placement.load(t.getCompound("placement"));
            // The download is only requested when the bytes aren't cached; the reply arrives chunk
            // by chunk through downloaded.
            if (!READ.containsKey(t.getString("hash"))) {
                status = "Fetching its blueprint...";
                PacketDistributor.sendToServer(new C2SBuildActionPayload(id, "download"));
            }
            changed();
        }
    }

    /** A reply: accumulate the chunks, then parse. */
    public static void downloaded(int id, String hash, int index, int total, byte[] data) {
        // Chunks with an out-of-range count or index are dropped before they touch DOWNLOADS.
        if (total <= 0 || total > 256 || index < 0 || index >= total) return;
        // The first chunk to arrive for a hash fixes the array size from its total.
        byte[][] parts = DOWNLOADS.computeIfAbsent(hash, h -> new byte[total][]);
        if (parts.length != total) return; // a partial download with a different total: ignore the chunk
        parts[index] = data;
        // Waits until every slot is filled; a repeated index overwrites the earlier data.
        for (byte[] p : parts) if (p == null) return;
        // The entry is removed before parsing, so a later request for the same hash starts a fresh
        // download.
        DOWNLOADS.remove(hash);

        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) all.writeBytes(p);
        byte[] bytes = all.toByteArray();
        java.util.concurrent.CompletableFuture.supplyAsync(() -> {
            try {
                return new Loaded(io.github.gartetec.waywardcraft.build.Blueprint.fromBytes(bytes),
                        bytes, hash);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).whenCompleteAsync((loaded, err) -> {
            // On a parse failure nothing is cached, so showing the build again fetches it anew.
            if (err != null) {
                status = "Couldn't read that build's blueprint.";
                return;
            }
            // Cached under the hash the server sent, which is the key shownBlueprint looks up from
            // the build's tag.
            READ.put(hash, loaded);
            status = "";
            changed();
            var current = Minecraft.getInstance().screen;
            if (current instanceof PlannerScreen s) s.rebuild();
        }, Minecraft.getInstance());
    }

    /** Set one coordinate of the origin: axis 0, 1 and 2 are x, y and z. */
    public static void setOrigin(int axis, int value) {
        // With origin (10, 70, -5), axis 1 and value 64 give (10, 64, -5); any other axis value
        // keeps all three coordinates but still bumps version through moveTo.
        var o = placement.origin();
        moveTo(new net.minecraft.core.BlockPos(
                axis == 0 ? value : o.getX(),
                axis == 1 ? value : o.getY(),
                axis == 2 ? value : o.getZ()));
    }

    /**
     * Move relative to the player's facing: forward, back, left, right, up or down.
     */
    public static void push(String way, int n) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        // Without a player, directions are taken relative to north.
        net.minecraft.core.Direction facing = player == null
                ? net.minecraft.core.Direction.NORTH : player.getDirection();
        // "forward" and any unrecognised word fall to the default, the facing itself.
        net.minecraft.core.Direction d = switch (way) {
            case "back" -> facing.getOpposite();
            case "left" -> facing.getCounterClockWise();
            case "right" -> facing.getClockWise();
            case "up" -> net.minecraft.core.Direction.UP;
            case "down" -> net.minecraft.core.Direction.DOWN;
            default -> facing;
        };
        // Facing east, push("left", 3) picks north (counter-clockwise of east) and calls move(0,
        // 0, -3).
        move(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    /**
     * One row of the materials list: total counts the whole schematic, left counts only what isn't
     * already placed.
     */
    public record Material(net.minecraft.world.item.Item item, int total, int left) {}

    /**
     * What a build needs, most first. {@code total} is what the whole schematic uses; {@code left}
     * leaves out blocks already in place in the world. Air isn't counted.
     */
    public static List<Material> materials(io.github.gartetec.waywardcraft.build.Blueprint bp,
                                           Placement p) {
        Map<net.minecraft.world.item.Item, int[]> counts = new HashMap<>();
        var level = net.minecraft.client.Minecraft.getInstance().level;
        // Each cell index maps through bp.local to a local position and then through the placement
        // to a world position.
        for (int i = 0; i < bp.volume(); i++) {
            BlockState raw = bp.get(i);
            if (raw.isAir()) continue;
            // The state is turned and mirrored by the placement before sanitizing, so the item
            // lookup and the world comparison both see the placed orientation.
            BlockState state = io.github.gartetec.waywardcraft.build.BuildItems
                    .sanitize(p.state(raw));
            // Blocks that BuildItems says come with another block are skipped, so they aren't
            // counted twice.
            if (io.github.gartetec.waywardcraft.build.BuildItems.comesWithAnother(state)) continue;

            io.github.gartetec.waywardcraft.build.BuildItems.Need need =
                    io.github.gartetec.waywardcraft.build.BuildItems.need(state);
            if (need == null) continue;
            // Slot 0 accumulates the total and slot 1 the amount still left.
            int[] c = counts.computeIfAbsent(need.item(), k -> new int[2]);
            c[0] += need.count();
            // Without a loaded level nothing counts as already there, so left equals total.
            boolean there = level != null && io.github.gartetec.waywardcraft.build.BuildItems
                    .matches(level.getBlockState(p.world(bp.local(i))), state);
            if (!there) c[1] += need.count();
        }
        List<Material> out = new ArrayList<>();
        counts.forEach((item, c) -> out.add(new Material(item, c[0], c[1])));
        // Largest total first; ties are ordered by the item's string form so the list is stable
        // between calls.
        out.sort((a, b) -> b.total() != a.total() ? Integer.compare(b.total(), a.total())
                : a.item().toString().compareTo(b.item().toString()));
        return out;
    }

    // === Scanning a build into a file ==============================================

    private static boolean scanning;
    @Nullable
    private static net.minecraft.core.BlockPos scanA;
    @Nullable
    private static net.minecraft.core.BlockPos scanB;

    public static boolean scanning() {
        return scanning;
    }

    @Nullable public static net.minecraft.core.BlockPos scanA() { return scanA; }
    @Nullable public static net.minecraft.core.BlockPos scanB() { return scanB; }

    /** Arm it: the next two blocks right-clicked with the planner are its corners. */
    public static void startScan() {
        // Clearing both corners lets a second startScan start over.
        scanning = true;
        scanA = null;
        scanB = null;
        say("Right-click the first corner of what to scan (with the planner).");
    }

    public static void cancelScan() {
        scanning = false;
        scanA = null;
        scanB = null;
    }

    /**
     * A corner has been right-clicked. Returns whether the click was used as a corner.
     */
    public static boolean corner(net.minecraft.core.BlockPos p) {
        // Returning false when not armed lets the caller treat the click as an ordinary use.
        if (!scanning) return false;
        if (scanA == null) {
            // Stored as immutable, since the caller's position may be a mutable one that changes
            // afterwards.
            scanA = p.immutable();
            say("First corner set. Now the opposite corner.");
        } else {
            scanB = p.immutable();
            // Arming ends with the second corner, but both corners stay set until saveScan
            // succeeds or cancelScan runs.
            scanning = false;
            // Reopen the planner so the scan can be named and saved.
            net.minecraft.client.Minecraft.getInstance().setScreen(new PlannerScreen(true));
        }
        return true;
    }

    private static void say(String s) {
        var player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) {
            // The true flag shows the message above the hotbar instead of in chat.
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(s)
                    .withStyle(net.minecraft.ChatFormatting.AQUA), true);
        }
    }

    /**
     * Read the area between both corners into a .litematic file in the folder. Runs on the
     * client's thread because the block reads need the world.
     */
    public static String saveScan(String name) {
        var level = net.minecraft.client.Minecraft.getInstance().level;
        if (level == null || scanA == null || scanB == null) return "Nothing scanned.";

        // Only letters, digits, spaces, underscores and hyphens survive, so "My/Tower!" becomes
        // "MyTower", and a name with nothing left becomes "scan".
        String clean = name.replaceAll("[^A-Za-z0-9 _\\-]", "").trim();
        if (clean.isEmpty()) clean = "scan";

        // Taking min and max per axis accepts corners clicked in any order; the sizes below add 1
        // because both corners are inclusive, so (0, 64, 0) and (2, 60, 4) give 3x5x5.
        var min = new net.minecraft.core.BlockPos(
                Math.min(scanA.getX(), scanB.getX()),
                Math.min(scanA.getY(), scanB.getY()),
                Math.min(scanA.getZ(), scanB.getZ()));
        var max = new net.minecraft.core.BlockPos(
                Math.max(scanA.getX(), scanB.getX()),
                Math.max(scanA.getY(), scanB.getY()),
                Math.max(scanA.getZ(), scanB.getZ()));

        try {
            var b = new io.github.gartetec.waywardcraft.build.Blueprint.Builder(clean,
                    max.getX() - min.getX() + 1,
                    max.getY() - min.getY() + 1,
                    max.getZ() - min.getZ() + 1);
            for (var p : net.minecraft.core.BlockPos.betweenClosed(min, max)) {
                // Stops at the first unloaded block without writing anything; the corners are
                // kept, so the save can be retried from closer.
                if (!level.isLoaded(p)) return "Part of that area isn't loaded; stand nearer.";
                b.set(p.getX() - min.getX(), p.getY() - min.getY(), p.getZ() - min.getZ(),
                        level.getBlockState(p));
            }

            Path file = folder().resolve(clean + ".litematic");
            int i = 2;
            // If "tower.litematic" exists, this tries "tower 2.litematic", then "tower
            // 3.litematic", and so on.
            while (Files.exists(file)) { // keep both when it's saved twice by the same name
                file = folder().resolve(clean + " " + i + ".litematic");
                i++;
            }
            var player = net.minecraft.client.Minecraft.getInstance().player;
            // The author name is empty when there is no player.
            io.github.gartetec.waywardcraft.build.LitematicWriter.write(b.build(),
                    player == null ? "" : player.getGameProfile().getName(), file);
            // The corners are cleared only after a successful write.
            scanA = null;
            scanB = null;
            return "Saved as " + file.getFileName() + ".";
        } catch (IOException e) {
            return "Couldn't save it: " + e.getMessage();
        }
    }
}
