// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForgeMod: only what WaywardCraft uses.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/** NeoForge as a mod: the start constructs it like any other mod, so its registrations happen. */
@Mod("neoforge")
public class NeoForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "neoforge");

    /** Above zero, a player may fly as in creative mode. */
    public static final Holder<Attribute> CREATIVE_FLIGHT = ATTRIBUTES.register("creative_flight",
            () -> new RangedAttribute("neoforge.creative_flight", 0.0, 0.0, 1.0).setSyncable(true));

    public NeoForgeMod(IEventBus modEventBus, ModContainer container) {
        ATTRIBUTES.register(modEventBus);
        // NeoForge's common block tags (c:ores, ...) get their vanilla members once blocks are registered.
        modEventBus.addListener(EventPriority.LOWEST, RegisterEvent.class, event -> {
            if (event.getRegistryKey().equals(Registries.BLOCK)) Tags.bindBlockTags();
        });
    }
}
