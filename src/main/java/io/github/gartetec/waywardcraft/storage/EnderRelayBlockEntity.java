/*
 * Ties one block to its owner's relay network and moves items between that network and the blocks
 * beside it. Each face's mode comes from the block state. Input faces pull from the neighbour into
 * the network, and output faces push network entries into the neighbour. The item capability
 * handed to other blocks is the network's own handler, restricted by the same face mode. The
 * server tick runs each relay every other game tick and moves at most RATE items per face per
 * pass. Owner and filter are saved to NBT, while the push cursor lives only in memory.
 */
package io.github.gartetec.waywardcraft.storage;

import io.github.gartetec.waywardcraft.construct.Worker;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * An Ender Construct Relay: an input/output/none mode per side plus a kind
 * filter; the handler lookup routes to the owner's relay network.
 */
public class EnderRelayBlockEntity extends BlockEntity {

    /**
     * Per-face, per-pass budget shared by draw and push. Each active face may move up to 64 items
     * each time the relay runs.
     */
    public static final int RATE = 64;

    /**
     * Null until the first player claims the relay through mayOpen. While it is null, there is no
     * network and the tick does nothing.
     */
    @Nullable
    private UUID owner;
    /**
     * Kind patterns checked by push through Worker.matches. An empty list lets every kind out.
     */
    private final List<String> filter = new ArrayList<>();
    /**
     * Round-robin position in the network's entry list. It carries over between ticks but is not
     * saved, so it starts at 0 after a reload.
     */
    private int cursor;

    public EnderRelayBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.ENDER_RELAY.get(), pos, state);
    }

    public @Nullable UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        // The relay is only registered with the network on the server. On the client, just the
        // UUID is stored.
        if (level instanceof ServerLevel sl) {
            RelayNetworks.get(sl.getServer()).of(owner).addRelay(level, worldPosition);
        }
        setChanged();
    }

    public List<String> filter() {
        return filter;
    }

    public void setFilter(List<String> next) {
        filter.clear();
        for (String s : next) {
            // Keeps at most 27 entries and drops blank strings. Later strings past the cap are
            // skipped rather than replacing earlier ones.
            if (filter.size() >= 27 || s.isBlank()) {
                continue;
            }
            filter.add(s.trim());
        }
        setChanged();
    }

    public @Nullable RelayNetworks.Network network() {
        // The network exists only on a server level with an owner, so client-side callers and
        // unclaimed relays always get null.
        if (owner == null || !(level instanceof ServerLevel sl)) {
            return null;
        }
        return RelayNetworks.get(sl.getServer()).of(owner);
    }

    /** First touch claims; the owner, allowed players and creative operators may open. */
    public boolean mayOpen(Player player) {
        // Claiming happens as a side effect of the first open check, so whoever touches an unowned
        // relay first becomes its owner.
        if (owner == null) {
            setOwner(player.getUUID());
            return true;
        }
        RelayNetworks.Network n = network();
        // Operators at permission level 2 may open any relay, but only while in creative mode.
        return (n != null && n.mayOpen(player.getUUID())) || (player.hasPermissions(2) && player.isCreative());
    }

    /**
     * The capability this face exposes: the relay network itself when the face
     * is set to input/output, none otherwise. A null side sees the full network.
     */
    public @Nullable IItemHandler handler(@Nullable Direction side) {
        RelayNetworks.Network n = network();
        if (n == null) {
            return null;
        }
        if (side == null) {
            return n.handler(true, true);
        }
        // Each face reads its own state property, so neighbours on different faces of one relay
        // can get different access to the same network.
        return switch (getBlockState().getValue(EnderRelayBlock.side(side))) {
            case INPUT -> n.handler(true, false);
            case OUTPUT -> n.handler(false, true);
            case NONE -> null;
        };
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, EnderRelayBlockEntity be) {
        // Splits relays over alternating ticks by position parity. For example, a relay whose
        // packed position is even runs when the game time is even, and an odd one runs on odd
        // ticks.
        if (be.owner == null || level.getGameTime() % 2 != (pos.asLong() & 1)) {
            return;
        }
        RelayNetworks.Network n = be.network();
        if (n == null) {
            return;
        }
        // Loading only restores the owner and never calls addRelay, so the first tick after a load
        // re-registers the relay with its network.
        if (!n.relays.contains(GlobalPos.of(level.dimension(), pos))) {
            n.addRelay(level, pos);
        }
        for (Direction d : Direction.values()) {
            EnderRelayBlock.Side mode = state.getValue(EnderRelayBlock.side(d));
            if (mode == EnderRelayBlock.Side.NONE) {
                continue;
            }
            BlockPos at = pos.relative(d);
            // Skips unloaded neighbours so the tick never reaches into unloaded chunks. It also
            // skips adjacent relays, so one relay never feeds or drains another directly.
            if (!level.isLoaded(at) || level.getBlockEntity(at) instanceof EnderRelayBlockEntity) {
                continue;
            }
            IItemHandler there = level.getCapability(Capabilities.ItemHandler.BLOCK, at, d.getOpposite());
            if (there != null) {
                if (mode == EnderRelayBlock.Side.INPUT) {
                    be.draw(n, there);
                } else {
                    be.push(n, there);
                }
            }
        }
    }

    /** input face: pull any item from the block, straight into the network. */
    private void draw(RelayNetworks.Network n, IItemHandler from) {
        int moved = 0;
        // The budget carries across slots. For example, if slot 0 gives 40 items, later slots may
        // give only 24 more.
        for (int i = 0; i < from.getSlots() && moved < RATE; i++) {
            // This is simulated first, so nothing leaves the source before the network has shown
            // how much it can take. If a slot holds 40 and the network accepts 30, then fits is 30
            // and only 30 are really extracted.
            ItemStack peek = from.extractItem(i, RATE - moved, true);
            if (peek.isEmpty()) {
                continue;
            }
            ItemStack left = n.insert(peek, true);
            int fits = peek.getCount() - left.getCount();
            if (fits <= 0) {
                continue;
            }
            ItemStack got = from.extractItem(i, fits, false);
            ItemStack back = n.insert(got, false);
            if (!back.isEmpty()) {
                from.insertItem(i, back, false);    // return what the network refused
            }
            // Only what actually stayed in the network counts against the budget.
            moved += got.getCount() - back.getCount();
        }
    }

    /** output face: feed network entries round-robin, limited to the filter when it is set. */
    private void push(RelayNetworks.Network n, IItemHandler to) {
        int moved = 0;
        int tries = 0;
        int size = n.entries.size();
        // Each pass looks at no more than 16 entries, or fewer when the network is smaller, so a
        // large network is walked over many passes.
        while (moved < RATE && size > 0 && tries++ < Math.min(size, 16)) {
            // Keeps the cursor in range as the list shrinks. For example, cursor 5 with 3 entries
            // becomes 2.
            cursor = Math.floorMod(cursor, size);
            RelayNetworks.Entry e = n.entries.get(cursor);
            if (!filter.isEmpty() && !Worker.matches(filter, e.kind)) {
                cursor++;
                continue;    // the filter excludes this kind
            }
            // This is a simulated take. A copy goes to the target so that out keeps its full count
            // for working out how many actually fitted.
            ItemStack out = n.extractAt(cursor, RATE - moved, true);
            ItemStack left = Worker.insert(to, out.copy(), -1);
            int fitted = out.getCount() - left.getCount();
            if (fitted > 0) {
                // The cursor stays on success, so the same entry keeps draining until the target
                // refuses it or the budget runs out.
                n.extractAt(cursor, fitted, false);
                moved += fitted;
            } else {
                cursor++;
            }
            // A real extraction can empty and remove an entry, so the size is re-read before the
            // next floorMod.
            size = n.entries.size();
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        if (owner != null) {
            // Unclaimed relays write no owner key, which loadAdditional reads back as null.
            tag.putUUID("owner", owner);
        }
        ListTag l = new ListTag();
        for (String s : filter) {
            l.add(StringTag.valueOf(s));
        }
        tag.put("filter", l);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        filter.clear();
        // Tag type 8 is the NBT string type, so entries of any other type are not read.
        ListTag l = tag.getList("filter", 8);
        for (int i = 0; i < l.size(); i++) {
            filter.add(l.getString(i));
        }
    }
}
