/*
 * Declares the mod's custom item data component types in one deferred register under the
 * waywardcraft namespace, so stacks can carry typed, saved data such as the bound-item tracking
 * record. Each holder is only a reference until register(bus) attaches the register to an event
 * bus and the registry event fills it in. Every type is saved through a codec; some also get a
 * network codec so the value reaches clients.
 */
package io.github.gartetec.waywardcraft.bounditem;

import com.mojang.serialization.Codec;

import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.item.HeartComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class WaywardComponents {
    private WaywardComponents() {}

    /**
     * Every entry below is added to this single register, so each id string must be unique within
     * it, and entries must be added before the register is attached to the bus.
     */
    private static final DeferredRegister<DataComponentType<?>> COMPONENTS = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "waywardcraft");

    /** Tracking handle for a bound item — item id, owner UUID, revision and session id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BoundItemComponent>> BOUND_ITEM =
            COMPONENTS.register("bound_item", () -> DataComponentType.<BoundItemComponent>builder()
                    .persistent(BoundItemComponent.CODEC)
                    .build());

    /**
     * Like BOUND_ITEM, this type is given only a saved codec and no network codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RemainsComponent>> REMAINS =
            COMPONENTS.register("remains", () -> DataComponentType.<RemainsComponent>builder()
                    .persistent(RemainsComponent.CODEC)
                    .build());

    /**
     * The network codec is built from the saved codec through the registry-aware ops.
     * cacheEncoding keeps an unchanged value's encoded form instead of encoding it again.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RemainsBody>> REMAINS_BODY =
            COMPONENTS.register("remains_body", () -> DataComponentType.<RemainsBody>builder()
                    .persistent(RemainsBody.CODEC)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(RemainsBody.CODEC))
                    .cacheEncoding()
                    .build());

    /**
     * Uses its own dedicated stream codec instead of one derived from the saved codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<LimbComponent>> LIMB =
            COMPONENTS.register("limb", () -> DataComponentType.<LimbComponent>builder()
                    .persistent(LimbComponent.CODEC)
                    .networkSynchronized(LimbComponent.STREAM_CODEC)
                    .cacheEncoding()
                    .build());

    /**
     * The whole list of parts is one component value, so a change to any part replaces the full
     * list.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<FleshPart>>> ARRANGEMENT =
            COMPONENTS.register("arrangement", () -> DataComponentType.<List<FleshPart>>builder()
                    .persistent(FleshPart.LIST_CODEC)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.fromCodecWithRegistries(FleshPart.LIST_CODEC))
                    .cacheEncoding()
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Boolean>> NOSELESS =
            COMPONENTS.register("noseless", () -> DataComponentType.<Boolean>builder()
                    .persistent(Codec.BOOL)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.BOOL)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> HAUNTING =
            COMPONENTS.register("haunting", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .build());

    /**
     * The network codec is derived from the saved codec without registry access, unlike those for
     * REMAINS_BODY and ARRANGEMENT.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<HeartComponent>> HEART =
            COMPONENTS.register("heart", () -> DataComponentType.<HeartComponent>builder()
                    .persistent(HeartComponent.CODEC)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.fromCodec(HeartComponent.CODEC))
                    .build());

    /**
     * VAR_INT lets small charge counts take fewer bytes on the wire.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> DMB_CHARGES =
            COMPONENTS.register("dmb_charges", () -> DataComponentType.<Integer>builder()
                    .persistent(Codec.INT)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.VAR_INT)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> TRACKING_TARGET =
            COMPONENTS.register("tracking_target", () -> DataComponentType.<String>builder()
                    .persistent(Codec.STRING)
                    .networkSynchronized(net.minecraft.network.codec.ByteBufCodecs.STRING_UTF8)
                    .build());

    /**
     * Must be called once with the event bus before the registry event fires; until it runs, no
     * holder here resolves, including the BOUND_ITEM lookups that BoundItemTracker makes.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
    }
}
