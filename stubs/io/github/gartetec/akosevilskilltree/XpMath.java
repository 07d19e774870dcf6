// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.XpMath: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import net.minecraft.world.entity.player.Player;

/** Experience costs counted as the points that N levels are worth from level 0. */
public final class XpMath {
    private XpMath() {}

    /** The experience points it takes to reach this level from level 0. */
    public static long pointsForLevels(int levels) {
        if (levels <= 16) return (long) levels * levels + 6L * levels;
        if (levels <= 31) return Math.round(2.5 * levels * levels - 40.5 * levels + 360);
        return Math.round(4.5 * levels * levels - 162.5 * levels + 2220);
    }

    /** All the experience points the player holds. */
    public static long totalPoints(Player player) {
        return pointsForLevels(player.experienceLevel) + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    public static String describe(int levels) {
        return levels + (levels == 1 ? " level" : " levels") + " of experience (" + pointsForLevels(levels) + " XP)";
    }

    public static boolean canAfford(Player player, int levels) {
        return player.getAbilities().instabuild || totalPoints(player) >= pointsForLevels(levels);
    }

    public static void take(Player player, int levels) {
        player.giveExperiencePoints((int) -Math.min(pointsForLevels(levels), totalPoints(player)));
    }
}
