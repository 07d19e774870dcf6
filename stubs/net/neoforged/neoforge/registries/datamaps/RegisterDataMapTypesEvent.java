// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.registries.datamaps;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: mods declare their data map types; the poster's map receives them by registry. */
public class RegisterDataMapTypesEvent extends Event implements IModBusEvent {
    private final Map<ResourceKey<?>, Map<ResourceLocation, DataMapType<?, ?>>> attachments;

    public RegisterDataMapTypesEvent(Map<ResourceKey<?>, Map<ResourceLocation, DataMapType<?, ?>>> attachments) {
        this.attachments = attachments;
    }

    /**
     * Unlike NeoForge, which refuses a synced data map type for a registry that does not sync,
     * this stub only checks for a duplicate id.
     */
    public <T, R> void register(DataMapType<R, T> type) {
        Map<ResourceLocation, DataMapType<?, ?>> byId = attachments.computeIfAbsent(type.registryKey(), k -> new HashMap<>());
        if (byId.containsKey(type.id())) {
            throw new IllegalArgumentException("Tried to register data map type " + type.id() + " for registry "
                    + type.registryKey().location() + " twice");
        }
        byId.put(type.id(), type);
    }
}
