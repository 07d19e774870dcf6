// Stand-in for Minecraft's net.minecraft.util.datafix.fixes.BlockStateData: only what WaywardCraft uses.
package net.minecraft.util.datafix.fixes;

import com.mojang.serialization.Dynamic;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** The pre-1.13 block id table (id << 4 | meta), with a handful of common blocks; unknown pairs read as air. */
public final class BlockStateData {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        String[] byId = new String[256];
        byId[0] = "air";
        byId[1] = "stone";
        byId[2] = "grass_block";
        byId[3] = "dirt";
        byId[4] = "cobblestone";
        byId[5] = "oak_planks";
        byId[7] = "bedrock";
        byId[12] = "sand";
        byId[13] = "gravel";
        byId[14] = "gold_ore";
        byId[15] = "iron_ore";
        byId[16] = "coal_ore";
        byId[17] = "oak_log";
        byId[18] = "oak_leaves";
        byId[20] = "glass";
        byId[24] = "sandstone";
        byId[35] = "white_wool";
        byId[41] = "gold_block";
        byId[42] = "iron_block";
        byId[45] = "bricks";
        byId[48] = "mossy_cobblestone";
        byId[49] = "obsidian";
        byId[57] = "diamond_block";
        byId[80] = "snow_block";
        byId[82] = "clay";
        byId[87] = "netherrack";
        byId[89] = "glowstone";
        byId[98] = "stone_bricks";
        byId[112] = "nether_bricks";
        byId[121] = "end_stone";
        // Only meta 0 of each id gets a name, so a packed value with nonzero low four bits reads
        // as air; Minecraft's table names the variants and adds Properties.
        for (int id = 0; id < byId.length; id++) if (byId[id] != null) NAMES.put(id << 4, "minecraft:" + byId[id]);
    }

    private BlockStateData() {}

    public static Dynamic<Tag> getTag(int packed) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", NAMES.getOrDefault(packed, "minecraft:air"));
        return new Dynamic<>(NbtOps.INSTANCE, tag);
    }
}
