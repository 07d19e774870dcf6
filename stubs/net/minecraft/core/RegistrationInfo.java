// Stand-in for Minecraft's net.minecraft.core.RegistrationInfo: only what WaywardCraft uses.
package net.minecraft.core;

public record RegistrationInfo(boolean builtIn) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(true);
}
