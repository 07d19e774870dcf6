// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: only what WaywardCraft uses.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.Holder;

/** The enchantments on a stack with their levels; immutable, edited through Mutable. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new LinkedHashMap<>());

    private final Map<Holder<Enchantment>, Integer> enchantments;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = enchantments;
    }

    /**
     * Falls back to Holder.is matching when the exact key is absent; Minecraft's getLevel looks up
     * only the exact holder.
     */
    private static int levelIn(Map<Holder<Enchantment>, Integer> map, Holder<Enchantment> enchantment) {
        Integer level = map.get(enchantment);
        if (level != null) return level;
        for (Map.Entry<Holder<Enchantment>, Integer> e : map.entrySet()) {
            if (e.getKey().is(enchantment)) return e.getValue();
        }
        return 0;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levelIn(enchantments, enchantment);
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(enchantments.keySet());
    }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        return Collections.unmodifiableSet(enchantments.entrySet());
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof ItemEnchantments other && enchantments.equals(other.enchantments);
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + enchantments + "}";
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();

        public Mutable(ItemEnchantments from) {
            enchantments.putAll(from.enchantments);
        }

        private void removeKey(Holder<Enchantment> enchantment) {
            // Drops every key that matches by identity or Holder.is, so a distinct but matching
            // holder replaces the stored one; Minecraft keys only on the given holder.
            enchantments.keySet().removeIf(h -> h == enchantment || h.is(enchantment));
        }

        /** Sets the level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            removeKey(enchantment);
            if (level > 0) enchantments.put(enchantment, Math.min(level, 255));
        }

        /** Raises the level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > getLevel(enchantment)) set(enchantment, level);
        }

        public void removeIf(Predicate<Holder<Enchantment>> predicate) {
            enchantments.keySet().removeIf(predicate);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levelIn(enchantments, enchantment);
        }

        public Set<Holder<Enchantment>> keySet() {
            return enchantments.keySet();
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new LinkedHashMap<>(enchantments));
        }
    }
}
