/*
 * Lists the circle kinds, each with a string id that also names its texture at
 * waywardcraft:textures/block/<id>.png. byId maps stored ids back to kinds.
 */
package io.github.gartetec.waywardcraft.magic;

import net.minecraft.resources.ResourceLocation;

public enum CircleType {

    DEVILS_TRAP("devils_trap"),

    ANGELS_TRAP("angels_trap"),

    CELTIC_TRAP("celtic_trap"),

    FAIRY_TRAP("fairy_trap"),

    GENERIC("magic_circle");

    private final String id;
    private final ResourceLocation texture;

    CircleType(String id) {
        this.id = id;
        this.texture = ResourceLocation.fromNamespaceAndPath("waywardcraft", "textures/block/" + id + ".png");
    }

    public String id() {
        return id;
    }

    public ResourceLocation texture() {
        return texture;
    }

    /**
     * Does a linear scan over the five constants. Any unmatched id, including null, falls back to
     * GENERIC instead of failing.
     */
    public static CircleType byId(String id) {
        for (CircleType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return GENERIC;
    }
}
