/*
 * Keeps one saved-data object on the overworld that maps each owner UUID to a Network. A Network
 * holds a list of counted item entries, an access list, relay positions and two upgrade counts.
 * Items move through insert and extractAt, and the IItemHandler view from handler calls those same
 * methods, so capability users and direct callers share the same caps and slot limit. Changes to
 * items, upgrades or access run changed, which bumps version and marks the whole object dirty;
 * relay changes only mark it dirty. Saving writes every network into a "networks" list, and
 * loading rebuilds them, skipping any network that fails to read.
 */
package io.github.gartetec.waywardcraft.storage;

import io.github.gartetec.waywardcraft.WaywardCraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Shared on-server storage: one pool of items per {@link Network}, with one network per player.
 * A network counts as present once it has at least one relay. Capacity grows with slot upgrades
 * (more slots) and stack upgrades (a larger per-slot cap).
 */
public final class RelayNetworks extends SavedData {
    /**
     * Key under which the overworld's data storage keeps this object.
     */
    private static final String NAME = "waywardcraft_relays";

    public static final int BASE_SLOTS = 27;
    public static final int SLOTS_PER_UPGRADE = 27;
    public static final int BASE_STACKS = 4;   // per-slot cap, in stacks of that kind

    /** One shared slot: an item kind and its count. */
    public static final class Entry {
        public final ItemStack kind;
        public long count;
        /**
         * The kind is stored with count 1, so the quantity lives only in count, which as a long
         * can exceed an int.
         */
        Entry(ItemStack kind, long count) { this.kind = kind.copyWithCount(1); this.count = count; }
    }

    public static final class Network {
        public final UUID owner;
        /**
         * Each entry takes one slot; the same item can appear in several entries once one reaches
         * its cap.
         */
        public final List<Entry> entries = new ArrayList<>();
        /** Players besides the owner who may open this network, with their names. */
        public final Map<UUID, String> allowed = new LinkedHashMap<>();
        /**
         * Positions carry their dimension, and the set drops duplicates.
         */
        public final Set<GlobalPos> relays = new LinkedHashSet<>();
        public int slotUpgrades;
        public int stackUpgrades;
        public int version;        // bumped on item, upgrade and access changes
        private final RelayNetworks home;

        Network(UUID owner, RelayNetworks home) { this.owner = owner; this.home = home; }

        /**
         * With 2 slot upgrades: 27 + 27 * 2 = 81 slots.
         */
        public int slots() { return BASE_SLOTS + SLOTS_PER_UPGRADE * slotUpgrades; }

        /** Per-slot cap for this kind of item, in items; doubles with each stack upgrade (up to 20). */
        public long cap(ItemStack kind) {
            // The max keeps the multiplier base at 1 or more even if an item reports a smaller
            // stack size.
            long per = Math.max(1, kind.getMaxStackSize());
            // For a 64-stack item: no upgrades gives 64 * 4 = 256; two upgrades give 64 * (4 << 2)
            // = 1024; the shift stops at 20, and long math keeps it from overflowing.
            return per * ((long) BASE_STACKS << Math.min(20, stackUpgrades));
        }

        /** The owner and allowed players may open the network. */
        public boolean mayOpen(UUID player) { return owner.equals(player) || allowed.containsKey(player); }

        private void changed() { version++; home.setDirty(); }

        // ---- item pool -------------------------------------------------------

        /** @return the remainder that didn't fit (no free slot or the per-slot cap reached). */
        public ItemStack insert(ItemStack stack, boolean simulate) {
            // Empty input has nothing to store, so nothing remains.
            if (stack.isEmpty()) return ItemStack.EMPTY;
            long left = stack.getCount();
            long cap = cap(stack);
            // First tops up existing entries with the same item and components, each to the cap:
            // with a cap of 256, an entry at 200 and 100 inserted, 56 go there and 44 remain.
            for (Entry e : entries) {
                if (left <= 0) break;
                if (!ItemStack.isSameItemSameComponents(e.kind, stack)) continue;
                long n = Math.min(left, cap - e.count);
                if (n <= 0) continue;
                if (!simulate) e.count += n;
                left -= n;
            }
            // The remainder then opens new entries in free slots, each taking at most the cap, so
            // in the example the 44 become one new entry.
            for (int free = slots() - entries.size(); left > 0 && free > 0; free--) {
                long n = Math.min(left, cap);
                if (!simulate) entries.add(new Entry(stack, n));
                left -= n;
            }
            // Only a real change that moved at least one item bumps the version and marks the data
            // dirty.
            if (!simulate && left != stack.getCount()) changed();
            // The remainder is never above the input count, so the int cast holds.
            return left <= 0 ? ItemStack.EMPTY : stack.copyWithCount((int) left);
        }

        /**
         * Takes only from the first entry whose kind matches and returns at most one stack's
         * worth, or EMPTY when nothing matches.
         */
        public ItemStack extract(Predicate<ItemStack> which, int n, boolean simulate) {
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                if (which.test(e.kind)) return extractAt(i, n, simulate);
            }
            return ItemStack.EMPTY;
        }

        public ItemStack extractAt(int index, int n, boolean simulate) {
            if (index < 0 || index >= entries.size() || n <= 0) return ItemStack.EMPTY;
            Entry e = entries.get(index);
            // Bounded by request, stack size and stored count: asking for 100 of a 64-stack item
            // with 30 stored gives 30.
            int take = (int) Math.min(Math.min(n, e.kind.getMaxStackSize()), e.count);
            if (take <= 0) return ItemStack.EMPTY;
            ItemStack out = e.kind.copyWithCount(take);
            if (!simulate) {
                e.count -= take;
                // An emptied entry is removed, so later indices shift down by one.
                if (e.count <= 0) entries.remove(index);
                changed();
            }
            return out;
        }

        /** Entries merged by full item (type + components) and sorted by display name. */
        public List<Entry> sorted() {
            // Merging by item id plus components patch joins entries that were split by the
            // per-slot cap.
            var merged = new LinkedHashMap<String, Entry>();
            for (Entry e : entries) {
                // Full identity: item id plus components patch.
                String key = BuiltInRegistries.ITEM.getKey(e.kind.getItem()) + "|" + e.kind.getComponentsPatch();
                var m = merged.get(key);
                if (m == null) merged.put(key, new Entry(e.kind, e.count));
                else m.count += e.count;
            }
            var out = new ArrayList<>(merged.values());
            // Ordered by display name; on equal names the larger count comes first because the
            // count is negated.
            out.sort(Comparator.comparing((Entry e) -> e.kind.getHoverName().getString())
                    .thenComparing(e -> -e.count));
            return out;
        }

        // ---- capability handler ----------------------------------------------

        public IItemHandler handler(boolean in, boolean out) {
            return new IItemHandler() {
                // The spare slot's index equals entries.size(), so it reads as empty.
                public int getSlots() { return entries.size() + 1; } // always one spare slot to insert into
                public ItemStack getStackInSlot(int slot) {
                    if (slot < 0 || slot >= entries.size()) return ItemStack.EMPTY;
                    Entry e = entries.get(slot);
                    // Counts above Integer.MAX_VALUE are clamped for the int-based handler API.
                    return e.kind.copyWithCount((int) Math.min(Integer.MAX_VALUE, e.count));
                }
                public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                    // The slot index is ignored; insertion goes through the pool-wide insert,
                    // which picks entries itself.
                    return in ? insert(stack, simulate) : stack;
                }
                public ItemStack extractItem(int slot, int amount, boolean simulate) {
                    // Extraction uses the slot index directly as an entry index.
                    return out ? extractAt(slot, amount, simulate) : ItemStack.EMPTY;
                }
                public int getSlotLimit(int slot) {
                    // Real slots report the item's cap; the spare slot and out-of-range indices
                    // report 256.
                    return slot >= 0 && slot < entries.size()
                            ? (int) Math.min(Integer.MAX_VALUE, cap(entries.get(slot).kind)) : 256;
                }
                // Validity depends only on whether this view accepts input, not on the slot or
                // item.
                public boolean isItemValid(int slot, ItemStack stack) { return in; }
            };
        }

        // ---- relays ----------------------------------------------------------

        public void addRelay(Level level, BlockPos p) {
            // Relay changes mark the data dirty but do not bump version.
            if (relays.add(GlobalPos.of(level.dimension(), p.immutable()))) home.setDirty();
        }

        public void removeRelay(Level level, BlockPos p) {
            if (relays.remove(GlobalPos.of(level.dimension(), p.immutable()))) home.setDirty();
        }

        /** Sets the upgrade counts (negatives become 0); does nothing if they're unchanged. */
        public void setUpgrades(int slots, int stacks) {
            // The unchanged check compares the raw arguments, before negatives are clamped.
            if (slots == slotUpgrades && stacks == stackUpgrades) return;
            slotUpgrades = Math.max(0, slots);
            stackUpgrades = Math.max(0, stacks);
            changed();
        }

        /**
         * Putting an existing id replaces its stored name, and it counts as a change either way.
         */
        public void allow(UUID id, String name) { allowed.put(id, name); changed(); }
        /**
         * Only counts as a change when the id was actually in the list.
         */
        public void disallow(UUID id) { if (allowed.remove(id) != null) changed(); }

        // ---- persistence -----------------------------------------------------

        CompoundTag save(HolderLookup.Provider lookup) {
            CompoundTag t = new CompoundTag();
            t.putUUID("owner", owner);
            ListTag items = new ListTag();
            for (Entry e : entries) {
                CompoundTag c = new CompoundTag();
                c.put("item", e.kind.save(lookup));
                c.putLong("n", e.count);
                items.add(c);
            }
            t.put("items", items);
            ListTag al = new ListTag();
            allowed.forEach((id, name) -> {
                CompoundTag c = new CompoundTag();
                c.putUUID("id", id);
                c.putString("name", name);
                al.add(c);
            });
            t.put("allowed", al);
            ListTag rl = new ListTag();
            for (GlobalPos g : relays) {
                CompoundTag c = new CompoundTag();
                // The dimension is stored as its id string and the position as BlockPos's packed
                // long.
                c.putString("dim", g.dimension().location().toString());
                c.putLong("pos", g.pos().asLong());
                rl.add(c);
            }
            t.put("relays", rl);
            t.putInt("slotUps", slotUpgrades);
            t.putInt("stackUps", stackUpgrades);
            return t;
        }

        /**
         * Version is not saved, so a loaded network starts at 0.
         */
        static Network load(CompoundTag t, HolderLookup.Provider lookup, RelayNetworks home) {
            Network n = new Network(t.getUUID("owner"), home);
            for (Tag x : t.getList("items", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) x;
                ItemStack s = ItemStack.parseOptional(lookup, c.getCompound("item"));
                // Entries whose item can't be parsed or whose count is not positive are dropped.
                if (!s.isEmpty() && c.getLong("n") > 0) n.entries.add(new Entry(s, c.getLong("n")));
            }
            for (Tag x : t.getList("allowed", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) x;
                n.allowed.put(c.getUUID("id"), c.getString("name"));
            }
            for (Tag x : t.getList("relays", Tag.TAG_COMPOUND)) {
                CompoundTag c = (CompoundTag) x;
                var dim = ResourceLocation.tryParse(c.getString("dim"));
                // Relays whose dimension id doesn't parse are skipped.
                if (dim != null) n.relays.add(GlobalPos.of(
                        ResourceKey.create(Registries.DIMENSION, dim),
                        BlockPos.of(c.getLong("pos"))));
            }
            // Missing upgrade keys read as 0.
            n.slotUpgrades = t.getInt("slotUps");
            n.stackUpgrades = t.getInt("stackUps");
            return n;
        }
    }

    /**
     * One network per owner UUID.
     */
    private final Map<UUID, Network> networks = new HashMap<>();

    /**
     * The factory passes null as the data-fix type.
     */
    public static RelayNetworks get(MinecraftServer server) {
        // Stored on the overworld; relays in every dimension share it.
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(RelayNetworks::new, RelayNetworks::load, null), NAME);
    }

    /** The player's network, created (empty, no relays) on first use. */
    public Network of(UUID owner) {
        // Marking dirty on creation means even an empty new network is written on the next save.
        return networks.computeIfAbsent(owner, key -> { setDirty(); return new Network(key, this); });
    }

    /** Only networks that have at least one relay. */
    public @Nullable Network ifAny(UUID owner) {
        Network n = networks.get(owner);
        // Returns null both for an unknown owner and for a network whose relays are all gone.
        return n != null && !n.relays.isEmpty() ? n : null;
    }

    private static RelayNetworks load(CompoundTag tag, HolderLookup.Provider lookup) {
        RelayNetworks r = new RelayNetworks();
        for (Tag t : tag.getList("networks", Tag.TAG_COMPOUND)) {
            // Each network is read on its own, so one bad compound loses only that network.
            try {
                Network n = Network.load((CompoundTag) t, lookup, r);
                r.networks.put(n.owner, n);
            } catch (Exception e) {
                // The failure is logged and loading goes on with the rest.
                WaywardCraft.LOG.warn("A relay network couldn't be read: {}", e.toString());
            }
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag l = new ListTag();
        // Each network writes its own compound; the owner is inside it, so no map key is stored
        // separately.
        for (Network n : networks.values()) l.add(n.save(lookup));
        tag.put("networks", l);
        return tag;
    }
}
