// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable: only what WaywardCraft uses.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

public record Unbreakable(boolean showInTooltip) {
    public static final Codec<Unbreakable> CODEC = Codec.BOOL.xmap(Unbreakable::new, Unbreakable::showInTooltip);
}
