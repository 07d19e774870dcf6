// Stand-in for Mojang's com.mojang.blaze3d.platform.Lighting: only what WaywardCraft uses.
package com.mojang.blaze3d.platform;

/** Lighting setup for GL; does nothing here. */
public final class Lighting {
    private Lighting() {}

    public static void setupForEntityInInventory() {
    }

    public static void setupFor3DItems() {
    }
}
