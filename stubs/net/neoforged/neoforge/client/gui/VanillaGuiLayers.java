// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers: only what WaywardCraft uses.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds six of NeoForge's vanilla layer names; the real class has many more.
 */
public final class VanillaGuiLayers {
    private VanillaGuiLayers() {}

    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");
    public static final ResourceLocation HOTBAR = ResourceLocation.withDefaultNamespace("hotbar");
    public static final ResourceLocation PLAYER_HEALTH = ResourceLocation.withDefaultNamespace("player_health");
    public static final ResourceLocation EXPERIENCE_BAR = ResourceLocation.withDefaultNamespace("experience_bar");
    public static final ResourceLocation CHAT = ResourceLocation.withDefaultNamespace("chat");
}
