// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellTags: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import net.minecraft.resources.ResourceLocation;

/** Tags a spell may carry; wards can be set against a tag. */
public final class SpellTags {
    private SpellTags() {}

    public static final ResourceLocation NEUTRAL = tag("neutral");
    public static final ResourceLocation ANGELIC = tag("angelic");
    public static final ResourceLocation DEMONIC = tag("demonic");
    public static final ResourceLocation HOLY = tag("holy");
    public static final ResourceLocation WITCHCRAFT = tag("witchcraft");
    public static final ResourceLocation ENOCHIAN = tag("enochian");
    public static final ResourceLocation SIGIL = tag("sigil");
    public static final ResourceLocation LATIN = tag("latin");

    private static ResourceLocation tag(String path) {
        return ResourceLocation.fromNamespaceAndPath("supernaturalcore", path);
    }
}
