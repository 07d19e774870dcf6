/*
 * Registers one sound event, the background music track, whose registry id and sound location are
 * both waywardcraft:music.waywardsons. createVariableRangeEvent gives it no fixed hearing range.
 * The event exists only after register(eventBus) attaches the register to the mod bus.
 */
package io.github.gartetec.waywardcraft.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 自定义声音注册。
 */
public final class WaywardSounds {

    private WaywardSounds() {}

    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "waywardcraft");

    // ===== 背景音乐 =====
    public static final DeferredHolder<SoundEvent, SoundEvent> MUSIC_WAYWARDSONS =
            SOUNDS.register("music.waywardsons",
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("waywardcraft", "music.waywardsons")));

    public static void register(IEventBus eventBus) {
        // The sound is unbound until this call has been made with the mod event bus.
        SOUNDS.register(eventBus);
    }
}
