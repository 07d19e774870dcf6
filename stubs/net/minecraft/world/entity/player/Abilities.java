// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: only what WaywardCraft uses.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    /**
     * Writes the flags flat into the given tag and saves no speeds; Minecraft's nests them in an
     * abilities tag along with fly and walk speed.
     */
    public void addSaveData(CompoundTag tag) {
        tag.putBoolean("invulnerable", invulnerable);
        tag.putBoolean("flying", flying);
        tag.putBoolean("mayfly", mayfly);
        tag.putBoolean("instabuild", instabuild);
        tag.putBoolean("mayBuild", mayBuild);
    }

    public void loadSaveData(CompoundTag tag) {
        invulnerable = tag.getBoolean("invulnerable");
        flying = tag.getBoolean("flying");
        mayfly = tag.getBoolean("mayfly");
        instabuild = tag.getBoolean("instabuild");
        if (tag.contains("mayBuild")) mayBuild = tag.getBoolean("mayBuild");
    }
}
