// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raids: only what WaywardCraft uses.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;

/** The raids of one level, by id. */
public class Raids {
    /**
     * Raids are held only in memory here, while Minecraft's Raids is saved level data that ticks
     * each raid.
     */
    private final Map<Integer, Raid> raidMap = new LinkedHashMap<>();
    private int nextAvailableID = 1;

    @Nullable
    public Raid get(int id) { return raidMap.get(id); }

    public Raid createRaid(BlockPos center) {
        Raid raid = new Raid(nextAvailableID++, center);
        raidMap.put(raid.getId(), raid);
        return raid;
    }

    @Nullable
    public Raid getNearbyRaid(BlockPos pos, int distanceSqr) {
        Raid best = null;
        double bestD = distanceSqr;
        for (Raid r : raidMap.values()) {
            double d = r.getCenter().distSqr(pos);
            if (!r.isOver() && d < bestD) {
                best = r;
                bestD = d;
            }
        }
        return best;
    }
}
