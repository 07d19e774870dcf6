/*
 * Declares WaywardCraft's mob effects as entries of one deferred register under the waywardcraft
 * namespace, each exposed through a holder field. Entries with their own effect class pass a
 * constructor reference, while the rest build a SimpleEffect from a category and an RGB colour
 * inside the supplier. Class initialisation queues every entry. The suppliers run and the holders
 * resolve only after register(bus) has attached the register to the mod event bus and the registry
 * event has fired.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.waywardcraft.effect.HeartAttackEffect;
import io.github.gartetec.waywardcraft.effect.PoppyEffect;
import io.github.gartetec.waywardcraft.effect.WerewolfHungerEffect;
import io.github.gartetec.waywardcraft.races.grace.GraceDeprivedEffect;
import io.github.gartetec.waywardcraft.races.grace.GraceRegenerationEffect;
import io.github.gartetec.waywardcraft.races.magic.SaltyEffect;
import io.github.gartetec.waywardcraft.races.monster.effect.SimpleEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mob effects registered by WaywardCraft. Effects without their own class use {@link SimpleEffect}
 * with a category and colour.
 */
public final class WaywardEffects {
    /**
     * Holds only static registry state, so no instance is ever made.
     */
    private WaywardEffects() {}

    /**
     * Shared by every field below; each register call adds an entry whose id is the given path in
     * the waywardcraft namespace, for example waywardcraft:salty.
     */
    private static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, "waywardcraft");

    /** See {@link GraceRegenerationEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> GRACE_REGENERATION =
            EFFECTS.register("grace_regeneration", GraceRegenerationEffect::new);
    /** See {@link GraceDeprivedEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> GRACE_DEPRIVED =
            EFFECTS.register("grace_deprived", GraceDeprivedEffect::new);
    /** See {@link SaltyEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> SALTY =
            EFFECTS.register("salty", SaltyEffect::new);
    // ---- Monster traits & curses ----

    public static final DeferredHolder<MobEffect, MobEffect> SCENT_BLOCKING =
            EFFECTS.register("scent_blocking", () -> new SimpleEffect(MobEffectCategory.BENEFICIAL, 0x6B8E23));
    /**
     * The only NEUTRAL entry; every other SimpleEffect here is BENEFICIAL or HARMFUL.
     */
    public static final DeferredHolder<MobEffect, MobEffect> VAMPIRE_BLOOD =
            EFFECTS.register("vampire_blood", () -> new SimpleEffect(MobEffectCategory.NEUTRAL, 0x8B0000));
    public static final DeferredHolder<MobEffect, MobEffect> LYCANTHROPY =
            EFFECTS.register("lycanthropy", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x5A3A1A));
    /**
     * Each lambda builds a fresh SimpleEffect when the registry calls it, so entries that share a
     * category never share an instance.
     */
    public static final DeferredHolder<MobEffect, MobEffect> UNHEALABLE =
            EFFECTS.register("unhealable", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x3B0A3B));
    public static final DeferredHolder<MobEffect, MobEffect> SEDATED =
            EFFECTS.register("sedated", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x1A1A40));
    /** See {@link HeartAttackEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> HEART_ATTACK =
            EFFECTS.register("heart_attack", HeartAttackEffect::new);
    /**
     * With SCENT_BLOCKING, one of the two BENEFICIAL SimpleEffect entries.
     */
    public static final DeferredHolder<MobEffect, MobEffect> PROTECTIVE_CHARM =
            EFFECTS.register("protective_charm", () -> new SimpleEffect(MobEffectCategory.BENEFICIAL, 0xFFE8A0));
    public static final DeferredHolder<MobEffect, MobEffect> SERVITUDE =
            EFFECTS.register("servitude", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x556B2F));
    public static final DeferredHolder<MobEffect, MobEffect> HOLY_FIRE =
            EFFECTS.register("holy_fire", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0xFFD700));
    public static final DeferredHolder<MobEffect, MobEffect> DEAF =
            EFFECTS.register("deaf", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x8A8A8A));
    public static final DeferredHolder<MobEffect, MobEffect> SKINWALKER_CURSE =
            EFFECTS.register("skinwalker_curse", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x5C4630));
    public static final DeferredHolder<MobEffect, MobEffect> ARACHNE_VENOM =
            EFFECTS.register("arachne_venom", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0x3E6B2A));
    /** See {@link WerewolfHungerEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> WEREWOLF_HUNGER =
            EFFECTS.register("werewolf_hunger", WerewolfHungerEffect::new);
    public static final DeferredHolder<MobEffect, MobEffect> FIXATED =
            EFFECTS.register("fixated", () -> new SimpleEffect(MobEffectCategory.HARMFUL, 0xE8E0C8));
    /** See {@link PoppyEffect}. */
    public static final DeferredHolder<MobEffect, MobEffect> POPPY_POISON =
            EFFECTS.register("poppy_poison", PoppyEffect::new);

    /**
     * Attaches the register to the given bus; call it once, with the mod event bus, during mod
     * construction and before any holder above is read.
     */
    public static void register(IEventBus bus) {
        // Until the registry event that follows has run, calling get() on any holder above fails
        // because nothing is bound yet.
        EFFECTS.register(bus);
    }
}
