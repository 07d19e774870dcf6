// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance: only what WaywardCraft uses.
package net.minecraft.client.renderer;

/** A compiled shader in the game; here only its name. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
