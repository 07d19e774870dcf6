// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixers: only what WaywardCraft uses.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DataFixer;

public final class DataFixers {
    /** The stand-in host knows no upgrade rules: its fixer has none. */
    private static final DataFixer FIXER = new DataFixer() {};

    private DataFixers() {}

    public static DataFixer getDataFixer() { return FIXER; }
}
