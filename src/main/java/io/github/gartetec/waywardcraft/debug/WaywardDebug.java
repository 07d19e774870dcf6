package io.github.gartetec.waywardcraft.debug;

import io.github.gartetec.supernaturalcore.debug.SupernaturalDebug;

import net.minecraft.resources.ResourceLocation;

/**
 * WaywardCraft debug-logging categories, registered with the shared {@link SupernaturalDebug}
 * registry under this mod's own namespace.
 *
 * On high-frequency paths (ticks, VFX) guard logging behind an {@link #on} check.
 */
public final class WaywardDebug {
    /**
     * Holder of static categories only; never instantiated.
     */
    private WaywardDebug() {}

    /**
     * Every category uses the waywardcraft namespace, so its ids can't clash with other mods'
     * categories in the shared registry.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(
                "waywardcraft", path);
    }

    // ---- Ghosts / boundary ----
    public static final ResourceLocation GHOST_BOUNDARY = SupernaturalDebug.register(
            id("ghost_boundary"),
            "Ghost boundary enforcement: distance checks, pull-backs, iron-lock re-arms");
    /**
     * Each category registers in the static initialiser, when this class is first loaded.
     */
    public static final ResourceLocation MATERIALIZATION = SupernaturalDebug.register(
            id("materialization"),
            "Partial materialization toggles, refusals and iron-lock changes");
    public static final ResourceLocation POSSESSION = SupernaturalDebug.register(
            id("possession"),
            "Possession start/stop, hosts, bodyless state");

    // ---- Species & spells ----
    public static final ResourceLocation SPECIES = SupernaturalDebug.register(
            id("species"),
            "Vampire / werewolf / shapeshifter ticks, conversions, tiers");
    public static final ResourceLocation SPELLS = SupernaturalDebug.register(
            id("spells"),
            "WaywardCraft spell implementations");
    public static final ResourceLocation TRAPS = SupernaturalDebug.register(
            id("traps"),
            "Devil's / angel's traps and salt enclosures");

    // ---- Bodies / VFX ----
    public static final ResourceLocation BODY = SupernaturalDebug.register(
            id("body"),
            "Body entities, astral projection, vessels");
    public static final ResourceLocation VFX = SupernaturalDebug.register(
            id("vfx"),
            "Photon / renderer effect start/stop");

    /**
     * Intentionally empty. Calling it forces the class to load, which registers every category
     * above before any logging happens.
     */
    public static void init() {
                        }

    /** Logs the message under the given category through the shared debug registry. */
    public static void log(ResourceLocation category, String message, Object... args) {
        // Passes straight through, so enabling and formatting follow the shared registry's rules.
        SupernaturalDebug.log(category, message, args);
    }

    /** @return true if the category is currently enabled. */
    public static boolean on(ResourceLocation category) { return SupernaturalDebug.isEnabled(category); }
}
