/*
 * Handles placing builds on the server from the planner and clients. place either creates the
 * build at once or, when the server lacks the blueprint for that hash, parks the request in
 * PENDING and asks the client to upload it. chunk collects the upload per player in UPLOADS,
 * checks the joined bytes against the hash, parses and stores them, then resumes the parked
 * placement through create. act carries out planner actions on one owned plan, assign points a
 * construct at the plan chosen in the planner, and sendList reports every plan with its builder
 * count and site progress. Both maps are keyed by player UUID and emptied on logout.
 */
package io.github.gartetec.waywardcraft.build;

import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.construct.ConstructDirectory;
import io.github.gartetec.waywardcraft.construct.ConstructOrders;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.network.S2CBlueprintRequestPayload;
import io.github.gartetec.waywardcraft.network.S2CBuildListPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Placing builds: blueprint uploads, the build list, and choosing the
 *  active build. */
public final class BuildControl {

    /** Largest upload chunk the server accepts. */
    public static final int CHUNK = 30_000;

    /** Chunk size for sending a stored blueprint back to its owner. */
    private static final int BUILD_CHUNK = io.github.gartetec.waywardcraft.network.S2CBlueprintChunkPayload.CHUNK;

    /**
     * Caps the joined upload at 16 MiB.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Key in the planner item's custom data that holds the chosen plan id.
     */
    private static final String SELECTED = "selected_build";

    private BuildControl() {}

    /**
     * Registers the class's static event handlers, onLogout here, on the NeoForge bus.
     */
    public static void init() {
        NeoForge.EVENT_BUS.register(BuildControl.class);
    }

    /**
     * A placement waiting on an upload; each player has at most one, and a newer place() replaces
     * it.
     */
    private record Pending(String hash, String name, Placement placement, boolean clear) {}

    /**
     * Parts are kept by index so they can arrive in any order; received counts filled slots and
     * bytes their summed length.
     */
    private static final class Upload {
        final String hash;
        final byte[][] parts;
        int received;
        int bytes;

        Upload(String hash, int total) {
            this.hash = hash;
            this.parts = new byte[total][];
        }
    }

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    private static void say(ServerPlayer p, String s, ChatFormatting color) {
        // The true flag shows the message on the action bar instead of in chat.
        p.displayClientMessage(Component.literal(s).withStyle(color), true);
    }

    /** The client chose a blueprint and a place. Upload it first only when
     *  the server does not have it yet. */
    public static void place(ServerPlayer player, String hash, String name,
                             Placement placement, boolean clear) {
        // Names are cut to 64 characters before they are parked or stored.
        String trimmed = name.length() > 64 ? name.substring(0, 64) : name;
        if (!BuildPlans.has(player.server, hash)) {
            PENDING.put(player.getUUID(), new Pending(hash, trimmed, placement, clear));
            PacketDistributor.sendToPlayer(
                player, new S2CBlueprintRequestPayload(hash));
            say(player, "Sending the blueprint to the server...", ChatFormatting.GRAY);
            return;
        }
        create(player, hash, trimmed, placement, clear);
    }

    private static void create(ServerPlayer player, String hash, String name,
                               Placement placement, boolean clear) {
        // Null means the stored blueprint could not be read.
        Blueprint bp = BuildPlans.blueprint(player.server, hash);
        if (bp == null) {
            say(player, "The server couldn't read that blueprint.", ChatFormatting.RED);
            return;
        }
        // At most 32 builds per player.
        if (BuildPlans.get(player.server).of(player.getUUID()).size() >= 32) {
            say(player, "You have too many builds placed already.", ChatFormatting.RED);
            return;
        }
        BuildPlans.Plan plan = BuildPlans.get(player.server).create(
            player.getUUID(), name, hash, player.level().dimension(),
            placement, bp, clear);
        say(player, "Placed \"" + plan.name + "\" (build #" + plan.id
            + "). Choose it in the planner, then use the planner on a construct.",
            ChatFormatting.GREEN);
        // The new plan is written into any planner held, then the refreshed list goes out.
        select(player, plan.id);
        sendList(player);
    }

    // --- Upload --------------------------------------------------------

    public static void chunk(ServerPlayer player, String hash, int index, int total,
                             byte[] data) {
        // MAX_BYTES / CHUNK + 1 is 16777216 / 30000 + 1 = 560 parts. Those could still carry 16.8
        // MB, so the byte total is checked again below.
        if (total <= 0 || total > MAX_BYTES / CHUNK + 1) return;
        if (index < 0 || index >= total || data.length > CHUNK) return;
        Upload u = UPLOADS.get(player.getUUID());
        // A different hash or part count drops any unfinished upload and starts a new one.
        if (u == null || !u.hash.equals(hash) || u.parts.length != total) {
            u = new Upload(hash, total);
            UPLOADS.put(player.getUUID(), u);
        }
        // A repeated index is ignored, so received counts distinct parts only.
        if (u.parts[index] != null) return;
        u.parts[index] = data;
        u.received++;
        u.bytes += data.length;
        // Goes over the running total, so an oversized upload is dropped before the last part
        // arrives.
        if (u.bytes > MAX_BYTES) {
            UPLOADS.remove(player.getUUID());
            say(player, "That blueprint is too big to send.", ChatFormatting.RED);
            return;
        }
        if (u.received < total) return;
        UPLOADS.remove(player.getUUID());
        // Every slot is filled here, because received reached total and duplicates were refused,
        // so the parts join in index order.
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream(u.bytes);
        for (byte[] part : u.parts) all.writeBytes(part);
        byte[] bytes = all.toByteArray();
        // On a mismatch the parked placement stays, so a full fresh upload of the same hash can
        // still complete it.
        if (!Blueprint.hash(bytes).equals(hash)) {
            say(player, "The blueprint arrived damaged; try again.", ChatFormatting.RED);
            return;
        }
        // Only a blueprint that parses is stored or remembered.
        try {
            Blueprint bp = Blueprint.fromBytes(bytes);
            BuildPlans.store(player.server, hash, bytes);
            BuildPlans.remember(hash, bp);
        } catch (Exception e) {
            WaywardCraft.LOG.warn("Bad blueprint from {}: {}",
                player.getGameProfile().getName(), e.toString());
            say(player, "The server couldn't read that blueprint.", ChatFormatting.RED);
            return;
        }
        // The parked placement is removed whatever its hash, but is carried out only when it
        // waited for this blueprint.
        Pending p = PENDING.remove(player.getUUID());
        if (p != null && p.hash().equals(hash)) {
            create(player, p.hash(), p.name(), p.placement(), p.clear());
        }
    }

    // --- Planner actions -----------------------------------------------

    public static void act(ServerPlayer player, int id, String action) {
        BuildPlans plans = BuildPlans.get(player.server);
        BuildPlans.Plan plan = plans.get(id);
        switch (action) {
            // Does nothing but fall through to sendList at the end.
            case "list" -> {}
            case "select" -> {
                // Every action except list needs an existing plan owned by the caller.
                if (plan == null || !plan.owner.equals(player.getUUID())) return;
                select(player, id);
                say(player, "Chosen: \"" + plan.name + "\". Use the planner on a construct"
                    + " to set it building.", ChatFormatting.GREEN);
            }
            case "remove" -> {
                if (plan == null || !plan.owner.equals(player.getUUID())) return;
                plans.remove(id);
                // Drops the site state kept for this id, since the plan is gone.
                BuildSite.forget(id);
                say(player, "Took down \"" + plan.name + "\".", ChatFormatting.GRAY);
            }
            case "download" -> {
                // Sends the stored blueprint file back to its owner in chunks.
                if (plan == null || !plan.owner.equals(player.getUUID())) return;
                try {
                    java.nio.file.Path file = player.server
                        .getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                        .resolve("data").resolve("waywardcraft_blueprints")
                        .resolve(plan.hash + ".bin");
                    byte[] bytes = java.nio.file.Files.readAllBytes(file);
                    // Ceiling division, so the last part may be shorter. An empty file gives total
                    // 0 and sends no parts.
                    int total = (bytes.length + BUILD_CHUNK - 1) / BUILD_CHUNK;
                    for (int i = 0; i < total; i++) {
                        PacketDistributor.sendToPlayer(player,
                            new io.github.gartetec.waywardcraft.network
                                .S2CBlueprintChunkPayload(id, plan.hash, i, total,
                                java.util.Arrays.copyOfRange(bytes, i * BUILD_CHUNK,
                                    Math.min(bytes.length, (i + 1) * BUILD_CHUNK))));
                    }
                } catch (java.io.IOException e) {
                    say(player, "The server couldn't read that build's blueprint.",
                        ChatFormatting.RED);
                    return;
                }
                // No list is sent after a download.
                return;
            }
            case "clear" -> {
                if (plan == null || !plan.owner.equals(player.getUUID())) return;
                // The flag is flipped on the plan object itself, so plans is told of the change,
                // and the site state for the id is dropped as on removal.
                plan.clear = !plan.clear;
                plans.changed();
                BuildSite.forget(id);
            }
            default -> {
                // An unknown action sends no list.
                return;
            }
        }
        sendList(player);
    }

    private static void select(ServerPlayer player, int id) {
        // Writes the id into planners in both hands; if neither hand holds one, nothing is stored.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack s = player.getItemInHand(hand);
            if (s.getItem() instanceof SchematicPlannerItem) {
                CustomData.update(DataComponents.CUSTOM_DATA, s,
                    t -> t.putInt(SELECTED, id));
            }
        }
    }

    public static int selected(ItemStack planner) {
        CustomData d = planner.get(DataComponents.CUSTOM_DATA);
        // Gives 0 when the stack has no custom data or no stored key.
        return d == null ? 0 : d.copyTag().getInt(SELECTED);
    }

    /** Planner clicked on a construct: set it building the selected build. */
    public static void assign(ServerPlayer player, ConstructEntity c, ItemStack planner) {
        int id = selected(planner);
        BuildPlans.Plan plan = BuildPlans.get(player.server).get(id);
        if (plan == null || !plan.owner.equals(player.getUUID())) {
            say(player, "Choose one of your builds in the planner first.", ChatFormatting.GRAY);
            return;
        }
        // Works on a copy and hands it back through setOrders, rather than editing the construct's
        // current orders in place.
        ConstructOrders o = c.orders().copy();
        o.job = ConstructOrders.Job.BUILDER;
        o.mode = ConstructOrders.Mode.WORK;
        o.buildId = id;
        c.setOrders(o);
        say(player, c.getName().getString() + " will work on \"" + plan.name + "\".",
            ChatFormatting.GREEN);
        sendList(player);
    }

    // --- List ----------------------------------------------------------

    /** Sends the player's builds, with how many constructs work on each and
        what each site still lacks. */
    public static void sendList(ServerPlayer player) {
        BuildPlans plans = BuildPlans.get(player.server);
        // Count the player's constructs building each plan.
        Map<Integer, Integer> builders = new HashMap<>();
        // Reads the stored orders of each of the player's constructs, not only those that are
        // loaded.
        for (ConstructDirectory.Entry e : ConstructDirectory.get(player.server).of(player.getUUID())) {
            ConstructOrders o = ConstructOrders.load(e.orders);
            // Only builders with a positive build id are counted; merge adds one per construct.
            if (o.job == ConstructOrders.Job.BUILDER && o.buildId > 0) {
                builders.merge(o.buildId, 1, Integer::sum);
            }
        }
        java.util.List<CompoundTag> out = new java.util.ArrayList<>();
        for (BuildPlans.Plan p : plans.of(player.getUUID())) {
            // Each plan's own saved tag is extended with builders, and with remaining and missing
            // when a site exists.
            CompoundTag t = p.save();
            t.putInt("builders", builders.getOrDefault(p.id, 0));
            BuildSite site = BuildSite.get(player.server, p.id);
            if (site != null) {
                t.putInt("remaining", site.remaining);
                net.minecraft.nbt.ListTag missing = new net.minecraft.nbt.ListTag();
                // Each entry reads as count then item path without namespace, e.g. 12 cobblestone.
                site.missing.forEach((item, n) -> missing.add(
                    net.minecraft.nbt.StringTag.valueOf(n + " "
                        + BuiltInRegistries.ITEM.getKey(item).getPath())));
                t.put("missing", missing);
            }
            out.add(t);
        }
        // All plans go out together in one payload.
        PacketDistributor.sendToPlayer(player, new S2CBuildListPayload(out));
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A half-finished upload or parked placement is not resumed after the player logs back in.
        PENDING.remove(event.getEntity().getUUID());
        UPLOADS.remove(event.getEntity().getUUID());
    }
}
