package io.github.gartetec.waywardcraft.client.vfx;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

/**
 * Registry references for the Effekseer (AAA Particles) effects.
 *
 * <p>Effects are played/stopped through {@link WaywardFX} — always through the {@code play} /
 * {@code playLooped} / {@code stop} helpers.
 */
public final class WaywardEffects {
    private WaywardEffects() {}

    /**
     * Every id lives in the "waywardcraft" namespace. The path must be a valid resource path
     * (lowercase letters, digits, and _ - . /), or building the id throws and class initialisation
     * fails.
     */
    private static ResourceLocation fx(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    /** Ghost domain boundary. */
    public static final ResourceLocation GHOST_BOUNDARY = fx("ghost_boundary");

    /** Angel transcendence death; played through {@code play(id, entity, ANGEL_DEATH_SPEED)}. */
    public static final ResourceLocation ANGEL_DEATH = fx("angel_death");

    /** Playback speed for {@link #ANGEL_DEATH}. */
    public static final float ANGEL_DEATH_SPEED = 3f;

    /** Force-push shockwave around the pusher. */
    public static final ResourceLocation PUSH = fx("push");

    /** Electrokinesis beam. */
    public static final ResourceLocation ELECTROKINESIS = fx("electrokinesis");
    /** Demon flight effects: {@code DEMON_FLIGHT} and {@code DEMON_TRAIL}. */
    public static final ResourceLocation DEMON_FLIGHT = fx("demon_flight");
    /**
     * Paired with DEMON_FLIGHT under the comment above.
     */
    public static final ResourceLocation DEMON_TRAIL = fx("demon_trail");
    /** Demon transcendence death. */
    public static final ResourceLocation DEMON_DEATH = fx("demon_death");

    /** Holy fire. */
    public static final ResourceLocation HOLY_FIRE = fx("holy_fire");

    /** Energy orb and its burst. */
    public static final ResourceLocation ENERGY_ORB = fx("energy_orb");
    /**
     * The burst that goes with ENERGY_ORB.
     */
    public static final ResourceLocation ENERGY_BURST = fx("energy_burst");

    /** Angel holy-beam judgement (smite). */
    public static final ResourceLocation SMITE_BEAM = fx("smite_beam");

    /** Bodyless-angel effect. */
    public static final ResourceLocation ANGEL_BODYLESS = fx("angel_bodyless");

    /** Demon Tink orb. */
    public static final ResourceLocation TINK_ORB = fx("tink_orb");

    /** Demon Wind effect. */
    public static final ResourceLocation WIND = fx("wind");

    /** The full effect set, for bulk preload. */
    public static List<ResourceLocation> all() {
        // New constants must be added here too, or WaywardFX.preloadAll will not load them ahead
        // of first use. List.of rejects null entries and returns an unmodifiable list.
        return List.of(GHOST_BOUNDARY, ANGEL_DEATH, DEMON_DEATH, SMITE_BEAM, ANGEL_BODYLESS,
                DEMON_FLIGHT, DEMON_TRAIL, HOLY_FIRE, PUSH, ELECTROKINESIS, ENERGY_ORB, ENERGY_BURST, TINK_ORB,
                WIND);
    }

    /** True when the AAA Particles (Effekseer) runtime mod is present. */
    public static boolean effekseerInstalled() {
        // Queries ModList on every call. WaywardFX.isAvailable makes the same "aaa_particles"
        // check once and caches it.
        return ModList.get().isLoaded("aaa_particles");
    }
}
