// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what WaywardCraft uses.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event posted once on the client after the common setup. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Work that must run on the main thread: there is only one thread here, so it runs now. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
