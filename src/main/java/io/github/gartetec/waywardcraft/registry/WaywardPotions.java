/*
 * Adds one potion and the brewing mix that produces it. register() does two separate things: it
 * attaches the potion register to the mod event bus, and it adds a listener on NeoForge's game bus
 * for the brewing-recipe event. That listener adds the mix awkward potion plus poppy giving
 * POPPY_EXTRACT, so it depends on the potion already being registered.
 */
package io.github.gartetec.waywardcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 药水注册 + 酿造配方注册。
 * <p>
 * 酿造配方通过 {@link RegisterBrewingRecipesEvent}（走 NeoForge 事件总线）加到游戏里。
 */
public final class WaywardPotions {

    private WaywardPotions() {}

    /**
     * The potion's effect instance lasts 1 tick at amplifier 0.
     */
    private static final DeferredRegister<Potion> POTIONS =
            DeferredRegister.create(Registries.POTION, "waywardcraft");

    /** 罂粟提取物药水 */
    public static final DeferredHolder<Potion, Potion> POPPY_EXTRACT = POTIONS.register(
            "poppy_extract",
            () -> new Potion("poppy_extract",
                    new MobEffectInstance(WaywardEffects.POPPY_POISON, 1, 0))
    );

    /**
     * 在模组构造阶段调用。注册 DeferredRegister + 配方事件监听。
     */
    public static void register(IEventBus bus) {
        POTIONS.register(bus);
        // The listener goes on NeoForge.EVENT_BUS, not on the bus passed in, because the
        // brewing-recipe event is posted on the game bus.
        NeoForge.EVENT_BUS.addListener((RegisterBrewingRecipesEvent event) -> {
            // 粗制的药水 + 罂粟 → 罂粟提取物
            event.getBuilder().addMix(
                    Potions.AWKWARD,
                    net.minecraft.world.item.Items.POPPY,
                    POPPY_EXTRACT
            );
        });
    }
}
