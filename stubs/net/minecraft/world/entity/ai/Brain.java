// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what WaywardCraft uses.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** A mob's memories, by module type. */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();

    /**
     * Here an unset or never-registered type both give an empty Optional; Minecraft's Brain throws
     * for a memory type it was not built with.
     */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) { return memories.get(type) != null; }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) { memories.remove(type); }
}
