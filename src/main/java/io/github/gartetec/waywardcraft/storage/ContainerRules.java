/*
 * Stores one sorting rule per container position, keyed by the packed block position, in data
 * saved with the level. `at` and `set` treat both halves of a double chest as a single entry
 * through `otherHalf`. `tier` turns the rule and a stack into a fill priority, and `orderFor` uses
 * it to drop refused stores and sort the rest. Changes must go through `set`, which calls
 * `setDirty`, or they are not saved.
 */
package io.github.gartetec.waywardcraft.storage;

import io.github.gartetec.waywardcraft.construct.Worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Per-position sorting rules for containers, saved per level: Unsorted,
 * Whitelist (only the listed items), Match (only items already stored),
 * Blacklist (anything but the listed items). Both halves of a double chest
 * share one rule.
 */
public final class ContainerRules extends SavedData {

    public enum Mode {
        UNSORTED, WHITELIST, MATCH, BLACKLIST;

        /**
         * Cycles UNSORTED → WHITELIST → MATCH → BLACKLIST and then wraps back to UNSORTED through
         * the modulo.
         */
        public Mode next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * For example, WHITELIST becomes "Whitelist".
         */
        public String label() {
            return name().charAt(0) + name().substring(1).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The item strings are only ever interpreted by `Worker.matches`.
     */
    public record Rule(Mode mode, List<String> items) {
        public static final Rule NONE = new Rule(Mode.UNSORTED, List.of());

        public CompoundTag save() {
            var tag = new CompoundTag();
            tag.putString("mode", mode.name());
            var list = new ListTag();
            for (String s : items) {
                list.add(StringTag.valueOf(s));
            }
            tag.put("items", list);
            return tag;
        }

        public static Rule load(CompoundTag tag) {
            Mode mode;
            try {
                // An unrecognised or absent mode name falls back to UNSORTED instead of failing
                // the load.
                mode = Mode.valueOf(tag.getString("mode"));
            } catch (IllegalArgumentException e) {
                mode = Mode.UNSORTED;
            }
            var items = new ArrayList<String>();
            var content = tag.getList("items", Tag.TAG_STRING);
            // Only the first 64 entries are read; any further entries are dropped on load and on
            // the next save.
            for (int i = 0; i < Math.min(64, content.size()); i++) {
                items.add(content.getString(i));
            }
            return new Rule(mode, items);
        }
    }

    private static final String NAME = "waywardcraft_container_rules";

    /**
     * Keys are `BlockPos.asLong` values. Entries equal to `Rule.NONE` are not kept, because `set`
     * removes them.
     */
    private final Map<Long, Rule> rules = new HashMap<>();

    public static ContainerRules get(ServerLevel level) {
        // Loads the saved data under `NAME` the first time, or creates an empty instance; later
        // calls return the same instance.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ContainerRules::new, ContainerRules::load, null), NAME);
    }

    private static ContainerRules load(CompoundTag tag, HolderLookup.Provider lookup) {
        var rules = new ContainerRules();
        for (Tag t : tag.getList("rules", Tag.TAG_COMPOUND)) {
            var c = (CompoundTag) t;
            // The position is stored in the same compound as the rule's own mode and items fields.
            rules.rules.put(c.getLong("pos"), Rule.load(c));
        }
        return rules;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        var list = new ListTag();
        rules.forEach((pos, rule) -> {
            var c = rule.save();
            c.putLong("pos", pos);
            list.add(c);
        });
        tag.put("rules", list);
        return tag;
    }

    public Rule at(ServerLevel level, BlockPos pos) {
        // Looks up this position first and then the partner half, so a rule saved under either
        // half applies to both.
        var rule = rules.get(pos.asLong());
        if (rule == null) {
            // A double chest is one container with two positions — one rule.
            var other = otherHalf(level, pos);
            if (other != null) {
                rule = rules.get(other.asLong());
            }
        }
        return rule == null ? Rule.NONE : rule;
    }

    public void set(ServerLevel level, BlockPos pos, Rule rule) {
        // Drops the partner's entry so the rule lives only under the clicked half. For example,
        // setting the right half removes a rule previously stored under the left.
        var other = otherHalf(level, pos);
        if (other != null) {
            rules.remove(other.asLong()); // keep one canonical entry
        }
        // An unsorted rule with no items is the default, so its entry is deleted instead of
        // stored. An unsorted rule that has items is kept.
        if (rule.mode() == Mode.UNSORTED && rule.items().isEmpty()) {
            rules.remove(pos.asLong());
        } else {
            rules.put(pos.asLong(), rule);
        }
        setDirty();
    }

    @Nullable
    private static BlockPos otherHalf(ServerLevel level, BlockPos pos) {
        var st = level.getBlockState(pos);
        // Only chest blocks whose type is not SINGLE have a partner; `getConnectedDirection`
        // points toward it.
        if (st.getBlock() instanceof ChestBlock && st.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            return pos.relative(ChestBlock.getConnectedDirection(st));
        }
        return null;
    }

    /**
     * Sorting tier of the container at {@code pos} for {@code stack}: lower tiers
     * are filled first, −1 means the stack may not go there.
     */
    public static int tier(ServerLevel level, BlockPos pos, IItemHandler handler, ItemStack stack) {
        var rule = get(level).at(level, pos);
        return switch (rule.mode()) {
            // Lower tiers fill first: a whitelist match is 0, a match container holding the item
            // is 1, unsorted is 2, and a blacklist that lets the item through is 3. An empty
            // whitelist refuses everything, while an empty blacklist accepts everything at tier 3.
            case UNSORTED -> 2;
            case WHITELIST -> Worker.matches(rule.items(), stack) && !rule.items().isEmpty() ? 0 : -1;
            case MATCH -> holds(handler, stack) ? 1 : -1;
            case BLACKLIST -> Worker.matches(rule.items(), stack) && !rule.items().isEmpty() ? -1 : 3;
        };
    }

    private static boolean holds(IItemHandler handler, ItemStack stack) {
        // `isSameItem` compares only the item type, ignoring count and components. The scan stops
        // at the first hit.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (ItemStack.isSameItem(handler.getStackInSlot(i), stack)) {
                return true;
            }
        }
        return false;
    }

    /** The stores that may receive the stack, lowest tier first (stable within a tier). */
    public static List<Worker.Store> orderFor(ServerLevel level, List<Worker.Store> stores, ItemStack stack) {
        var out = new ArrayList<Worker.Store>();
        var tiers = new ArrayList<Integer>();
        for (var store : stores) {
            // Virtual stores skip the rule lookup and always rank as unsorted (tier 2).
            int tier = store.virtual() ? 2 : tier(level, store.pos(), store.handler(), stack);
            if (tier < 0) {
                continue;
            }
            int at = 0;
            // Inserts after every entry of an equal or lower tier, so earlier stores stay first
            // within a tier. For example, tiers [2, 3] with a new tier-2 store give at = 1 and the
            // result [2, 2, 3].
            while (at < tiers.size() && tiers.get(at) <= tier) {
                at++;
            }
            out.add(at, store);
            tiers.add(at, tier);
        }
        return out;
    }
}
