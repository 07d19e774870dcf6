// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: only what WaywardCraft uses.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;

public final class ComponentSerialization {
    /** Saves a component as its JSON text. */
    public static final Codec<Component> CODEC = Codec.STRING.xmap(
            json -> Component.Serializer.fromJson(json, null), c -> Component.Serializer.toJson(c, null));

    private ComponentSerialization() {}
}
