// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public class MemoryModuleType<U> {
    public static final MemoryModuleType<GlobalPos> JOB_SITE = new MemoryModuleType<>("job_site");

    private final String name;

    /**
     * Minecraft's constructor takes an optional codec, and toString reads the key from the
     * registry instead.
     */
    public MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return "minecraft:" + name; }
}
