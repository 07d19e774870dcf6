// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.SupernaturalCore: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore;

import java.util.concurrent.atomic.AtomicBoolean;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.network.CoreNetwork;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The core's entry point, constructed before WaywardCraft. On the mod bus: its attributes (and
 * their addition to players), its data attachments and its payloads. On NeoForge.EVENT_BUS: the
 * ticking, damage, effect, login, tracking and respawn listeners of CoreEvents.
 */
@Mod(SupernaturalCore.MOD_ID)
public final class SupernaturalCore {
    public static final String MOD_ID = "supernaturalcore";

    private static final AtomicBoolean GAME_LISTENERS = new AtomicBoolean();

    public SupernaturalCore(IEventBus modBus, ModContainer container) {
        SupernaturalAttributes.register(modBus);
        CoreAttachments.ATTACHMENTS.register(modBus);
        modBus.addListener(RegisterPayloadHandlersEvent.class, CoreNetwork::register);
        if (GAME_LISTENERS.compareAndSet(false, true)) CoreEvents.register(NeoForge.EVENT_BUS);
    }
}
