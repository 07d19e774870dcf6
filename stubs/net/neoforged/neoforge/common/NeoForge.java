// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge: only what WaywardCraft uses.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    private NeoForge() {}

    /** The game event bus: game events are posted here by the stand-ins as the host would. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
