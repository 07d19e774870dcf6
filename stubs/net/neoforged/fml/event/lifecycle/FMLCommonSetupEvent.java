// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent: only what the start uses.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event posted once after the registry and registration events, on both sides. */
public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    public FMLCommonSetupEvent() {}
}
