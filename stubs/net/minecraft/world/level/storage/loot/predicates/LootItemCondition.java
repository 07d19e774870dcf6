// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: only what WaywardCraft uses.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /**
     * Reads a condition entry. The vanilla condition types are data this host does not have, so a
     * read condition always passes; nothing is written back.
     */
    Codec<LootItemCondition> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(LootItemCondition input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(prefix);
        }

        @Override
        public <T> DataResult<Pair<LootItemCondition, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(context -> true, ops.empty()));
        }
    };
}
