// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what WaywardCraft uses.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor SNOW = new MapColor(8, 0xFFFFFF);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor COLOR_PINK = new MapColor(20, 0xF27FA5);
    public static final MapColor COLOR_GRAY = new MapColor(21, 0x4C4C4C);
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor(22, 0x999999);
    public static final MapColor COLOR_PURPLE = new MapColor(24, 0x7F3FB2);
    public static final MapColor COLOR_GREEN = new MapColor(27, 0x667F33);
    public static final MapColor COLOR_RED = new MapColor(28, 0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);

    public final int id;
    public final int col;

    /**
     * Minecraft's constructor also files each color in an id-indexed table; this stub keeps no
     * such table.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
