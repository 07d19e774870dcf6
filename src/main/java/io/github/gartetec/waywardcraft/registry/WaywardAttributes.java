package io.github.gartetec.waywardcraft.registry;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Custom entity attributes: "Dodge Chance" and "Natural Regen". Both default
 * to 0, are synced to the client and are granted to players only.
 */
public final class WaywardAttributes {

    private WaywardAttributes() {}

    /**
     * Entries exist only after register(IEventBus) attaches this register to the mod bus. Reading
     * DODGE_CHANCE or NATURAL_REGEN before that fails.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "waywardcraft");

    /** Dodge chance (0–1). */
    public static final Holder<Attribute> DODGE_CHANCE =
            ATTRIBUTES.register("dodge_chance", () -> new RangedAttribute(
                    "attribute.name.waywardcraft.dodge_chance", 0.0, 0.0, 1.0).setSyncable(true));

    /** Bonus natural HP regeneration (0–100). */
    public static final Holder<Attribute> NATURAL_REGEN =
            ATTRIBUTES.register("natural_regen", () -> new RangedAttribute(
                    "attribute.name.waywardcraft.natural_regen", 0.0, 0.0, 100.0).setSyncable(true));

    /**
     * Must receive the mod event bus, because the registry event and
     * EntityAttributeModificationEvent are both fired there.
     */
    public static void register(IEventBus bus) {
        ATTRIBUTES.register(bus);
        // Adds both attributes to the player.
        bus.addListener(WaywardAttributes::onModify);
    }

    /**
     * Only players get these attributes. On any other entity type they are absent, so code reading
     * them must handle that.
     */
    private static void onModify(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, DODGE_CHANCE);
        event.add(EntityType.PLAYER, NATURAL_REGEN);
    }
}
