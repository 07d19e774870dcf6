/*
 * Serves as the server-side entry point for relay menus and the data that drives them. init
 * subscribes the class to the event bus and registers an "ender_upgrade" skill reward. Applying or
 * revoking that reward triggers recount, which re-adds every such reward across the player's
 * unlocked nodes and sets the totals on their network. A periodic player tick also runs recount.
 * open builds a RelayMenu bound to the relay and viewer, and sendView packs the network and relay
 * state into one payload for that menu. act runs the menu's client-sent actions after checking the
 * open menu and access, while showRule and rule read and write container labels in ContainerRules.
 */
package io.github.gartetec.waywardcraft.storage;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.waywardcraft.construct.Worker;
import io.github.gartetec.waywardcraft.network.S2CStoragePayload;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Ender Construct Relay: menu opening, menu actions
 * against the owner's {@link RelayNetworks.Network network}, the per-player
 * network upgrades derived from skill unlocks, and the {@link ContainerRules labels}.
 */
public final class RelayControl {

    private RelayControl() {
    }

    /** Skill tree whose unlocks grant network upgrades. */
    public static final net.minecraft.resources.ResourceLocation TREE = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "ender_storage");

    public static void init() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.register(RelayControl.class);
        // Upgrades are re-derived from the whole unlocked set whenever a
        // reward is applied or revoked.
        SkillReward.register("waywardcraft:ender_upgrade", (json, uid) -> new SkillReward() {
            @Override
            public void apply(ServerPlayer player) {
                // Apply and revoke do the same thing, because totals are rebuilt from scratch.
                // That makes repeated or out-of-order calls harmless.
                recount(player);
            }

            @Override
            public void revoke(ServerPlayer player) {
                recount(player);
            }

            @Override
            public Component describe() {
                // A reward with "slots" describes its slot gain as the count times
                // SLOTS_PER_UPGRADE. Any other reward is described as doubling the stack size.
                return json.has("slots")
                        ? Component.literal("+" + json.get("slots").getAsInt() * RelayNetworks.SLOTS_PER_UPGRADE + " network slots")
                        : Component.literal("x2 network stack size");
            }

            @Override
            public JsonObject toJson() {
                return json;
            }
        });
    }

    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every relay face is served by EnderRelayBlockEntity.handler, which returns null for NONE
        // faces and for relays with no network.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, WaywardBlockEntities.ENDER_RELAY.get(),
                (be, side) -> ((EnderRelayBlockEntity) be).handler(side));
    }

    /** Re-derives a player's network upgrades from their unlocked skills. */
    public static void recount(ServerPlayer player) {
        io.github.gartetec.akosevilskilltree.SkillTree tree = io.github.gartetec.akosevilskilltree.SkillTreeManager.get(TREE, false);
        io.github.gartetec.akosevilskilltree.SkillStorage storage = io.github.gartetec.akosevilskilltree.SkillAPI.getStorage(player);
        // The player's network keeps its previous upgrades if the tree or the player's skill
        // storage is unavailable.
        if (tree == null || storage == null) {
            return;
        }
        int slots = 0;
        int stacks = 0;
        // Unlocked ids with no node in the tree are skipped. Each matching reward adds its own
        // values, so nodes with slots 1 and slots 2 give a total of 3 slots.
        for (String id : storage.getUnlocked(TREE)) {
            io.github.gartetec.akosevilskilltree.SkillNode node = tree.skills().get(id);
            if (node == null) {
                continue;
            }
            for (io.github.gartetec.akosevilskilltree.SkillReward r : node.rewards()) {
                JsonObject j = r.toJson();
                if (j.has("type") && j.get("type").getAsString().equals("waywardcraft:ender_upgrade")) {
                    if (j.has("slots")) {
                        slots += j.get("slots").getAsInt();
                    }
                    if (j.has("stacks")) {
                        stacks += j.get("stacks").getAsInt();
                    }
                }
            }
        }
        RelayNetworks.get(player.server).of(player.getUUID()).setUpgrades(slots, stacks);
    }

    @net.neoforged.bus.api.SubscribeEvent
    public static void onPlayerTick(net.neoforged.neoforge.event.tick.PlayerTickEvent.Post event) {
        // Runs once every 200 player ticks, at tick counts 17, 217, 417 and so on. This keeps
        // upgrades in step with unlocks even when no reward event fires.
        if (event.getEntity() instanceof ServerPlayer sp && sp.tickCount % 200 == 17) {
            recount(sp);
        }
    }

    /** Opens a relay's menu for the player. */
    public static void open(ServerPlayer player, EnderRelayBlockEntity relay) {
        BlockPos pos = relay.getBlockPos();
        // The relay's position is written as extra data, and RelayMenu.fromNetwork reads it back
        // on the client. The server-side menu gets the live relay and the viewer it will push
        // views to.
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> {
            RelayMenu m = new RelayMenu(id, inv, pos, relay);
            m.setViewer(player);
            return m;
        }, Component.literal("Ender Construct Relay")), buf -> buf.writeBlockPos(pos));
    }

    /** The sorted item view, sides, filter and members of a relay's network. */
    public static void sendView(ServerPlayer player, EnderRelayBlockEntity relay) {
        // Unclaimed relays send nothing, so the client keeps whatever view it had.
        RelayNetworks.Network n = relay.network();
        if (n == null) {
            return;
        }
        CompoundTag t = new CompoundTag();
        ListTag items = new ListTag();
        for (RelayNetworks.Entry e : n.sorted()) {
            CompoundTag c = new CompoundTag();
            c.put("item", e.kind.save(player.registryAccess()));
            c.putLong("n", e.count);
            items.add(c);
        }
        t.put("items", items);
        t.putInt("used", n.entries.size());
        t.putInt("slots", n.slots());
        // The stack cap is sampled with a plain stone stack as a representative item.
        t.putLong("stack", n.cap(new ItemStack(net.minecraft.world.item.Items.STONE)));
        // Tells the client whether the viewer owns the network. act uses the same test to gate the
        // allow and disallow actions.
        t.putBoolean("owner", n.owner.equals(player.getUUID()));
        BlockState st = relay.getBlockState();
        CompoundTag sides = new CompoundTag();
        for (Direction d : Direction.values()) {
            sides.putString(d.getName(), st.getValue(EnderRelayBlock.side(d)).getSerializedName());
        }
        t.put("sides", sides);
        ListTag filter = new ListTag();
        for (String s : relay.filter()) {
            filter.add(StringTag.valueOf(s));
        }
        t.put("filter", filter);
        ListTag allowed = new ListTag();
        n.allowed.forEach((id, name) -> {
            CompoundTag c = new CompoundTag();
            c.putUUID("id", id);
            c.putString("name", name);
            allowed.add(c);
        });
        t.put("allowed", allowed);
        PacketDistributor.sendToPlayer(player, new S2CStoragePayload("relay", t));
    }

    // ---- actions -----------------------------------------------------------

    public static void act(ServerPlayer player, String action, CompoundTag data) {
        // Label actions skip the menu checks below, because rule makes its own distance and
        // permission checks.
        if (action.startsWith("rule")) {
            rule(player, data);
            return;
        }
        if (!(player.containerMenu instanceof RelayMenu menu) || menu.relay() == null || !menu.stillValid(player)) {
            return;
        }
        EnderRelayBlockEntity relay = menu.relay();
        RelayNetworks.Network n = relay.network();
        // The null check comes first, so mayOpen is only reached for owned relays and never claims
        // one from here.
        if (n == null || !relay.mayOpen(player)) {
            return;
        }
        switch (action) {
            case "take" -> {
                ItemStack kind = ItemStack.parseOptional(player.registryAccess(), data.getCompound("item"));
                if (kind.isEmpty()) {
                    return;
                }
                // "half" asks for half a stack, and never less than 1. For example, 64 gives 32,
                // while an item that stacks to 1 still gives 1.
                int want = data.getBoolean("half") ? Math.max(1, kind.getMaxStackSize() / 2)
                        : kind.getMaxStackSize();
                boolean toInventory = data.getBoolean("shift");
                // A cursor take needs an empty cursor, so a held stack is never overwritten.
                if (!toInventory && !menu.getCarried().isEmpty()) {
                    return;
                }
                ItemStack got = n.extract(s -> ItemStack.isSameItemSameComponents(s, kind), want, false);
                if (got.isEmpty()) {
                    return;
                }
                if (toInventory) {
                    // Whatever the inventory could not hold goes back into the network. Anything
                    // the network then refuses is dropped at the player.
                    if (!player.getInventory().add(got) && !got.isEmpty()) {
                        ItemStack back = n.insert(got, false);
                        if (!back.isEmpty()) {
                            player.drop(back, false);
                        }
                    }
                } else {
                    menu.setCarried(got);
                }
                menu.broadcastChanges();
            }
            case "put" -> {
                ItemStack carried = menu.getCarried();
                if (carried.isEmpty()) {
                    return;
                }
                ItemStack moving = data.getBoolean("one") ? carried.copyWithCount(1) : carried.copy();
                ItemStack left = n.insert(moving, false);
                // The carried stack shrinks by what the network accepted. For example, carrying 20
                // with 15 accepted leaves 5 on the cursor.
                carried.shrink(moving.getCount() - left.getCount());
                menu.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
                menu.broadcastChanges();
            }
            case "side" -> {
                Direction d = Direction.byName(data.getString("dir"));
                if (d == null) {
                    return;
                }
                BlockState st = relay.getBlockState();
                // Cycles this face to its next mode. Flag 3 updates neighbours and sends the
                // change to clients, and the new state also changes which capability the face
                // exposes.
                relay.getLevel().setBlock(relay.getBlockPos(), st.setValue(EnderRelayBlock.side(d),
                        st.getValue(EnderRelayBlock.side(d)).next()), 3);
                // Clears the menu's sent version so the next broadcastChanges pushes a fresh view
                // with the new sides.
                menu.resend();
            }
            case "filter" -> {
                List<String> next = new ArrayList<>();
                ListTag l = data.getList("filter", 8);
                // Reads at most 27 strings, which matches the cap that setFilter enforces.
                for (int i = 0; i < Math.min(27, l.size()); i++) {
                    next.add(l.getString(i));
                }
                relay.setFilter(next);
                menu.resend();
            }
            case "allow" -> {
                // Only the network owner may change its member list.
                if (!n.owner.equals(player.getUUID())) {
                    return;
                }
                String name = data.getString("name").trim();
                GameProfile profile = player.server.getProfileCache() == null ? null
                        : player.server.getProfileCache().get(name).orElse(null);
                ServerPlayer online = player.server.getPlayerList().getPlayerByName(name);
                // An online player is preferred over the profile cache. The stored name comes from
                // whichever profile was found.
                UUID id = online != null ? online.getUUID() : profile != null ? profile.getId() : null;
                if (id == null) {
                    player.displayClientMessage(
                            Component.literal("No player called " + name + " is known here.").withStyle(ChatFormatting.RED), true);
                    return;
                }
                n.allow(id, online != null ? online.getGameProfile().getName() : profile.getName());
            }
            case "disallow" -> {
                if (!n.owner.equals(player.getUUID()) || !data.hasUUID("id")) {
                    return;
                }
                n.disallow(data.getUUID("id"));
            }
            default -> {
            }
        }
    }

    // ---- per-container labels ------------------------------------------------

    /** Sends the label screen data for the container at pos. */
    public static void showRule(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        // Sends the rule at pos together with its packed position and the block's display name, so
        // the screen can show and send it back.
        ContainerRules.Rule r = ContainerRules.get(level).at(level, pos);
        CompoundTag t = r.save();
        t.putLong("pos", pos.asLong());
        t.putString("name", level.getBlockState(pos).getBlock().getName().getString());
        PacketDistributor.sendToPlayer(player, new S2CStoragePayload("rule", t));
    }

    private static void rule(ServerPlayer player, CompoundTag data) {
        ServerLevel level = player.serverLevel();
        BlockPos pos = BlockPos.of(data.getLong("pos"));
        // The player must be within 10 blocks of the block centre (squared distance 100), and the
        // block must offer an item handler.
        if (player.distanceToSqr(pos.getCenter()) > 100
                || Worker.handlerAt(level, pos, null) == null) {
            return;    // too far away, or not a container
        }
        if (!BlockPermission.mayPlace(level, pos, player)) {
            player.displayClientMessage(
                    Component.literal("You can't label that container.").withStyle(ChatFormatting.RED), true);
            return;
        }
        ContainerRules.get(level).set(level, pos, ContainerRules.Rule.load(data));
        // The confirmation reads the rule back from storage rather than echoing the incoming data.
        player.displayClientMessage(Component.literal("Labelled: " + ContainerRules.get(level).at(level, pos).mode().label())
                .withStyle(ChatFormatting.GREEN), true);
    }

}
