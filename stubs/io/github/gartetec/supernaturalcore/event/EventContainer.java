// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.event.EventContainer: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.event;

import java.util.function.BiFunction;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The holder behind AbilityEvents.ACTIVATE_ABILITY, SpellEvents.PRE_CAST and POST_CAST. Each
 * registered listener becomes a listener on NeoForge.EVENT_BUS for the matching event class; an
 * interruptFalse answer cancels the event, and later listeners don't see a cancelled event.
 */
public final class EventContainer<L, E extends Event> {
    private final Class<E> eventType;
    private final BiFunction<L, E, EventResult> invoker;

    public EventContainer(Class<E> eventType, BiFunction<L, E, EventResult> invoker) {
        this.eventType = eventType;
        this.invoker = invoker;
    }

    public void register(L listener) {
        NeoForge.EVENT_BUS.addListener(eventType, (E event) -> {
            if (event instanceof ICancellableEvent c && c.isCanceled()) return;
            EventResult r = invoker.apply(listener, event);
            if (r != null && r.isInterruptFalse() && event instanceof ICancellableEvent c) c.setCanceled(true);
        });
    }

    /** Posts the event; true when no listener stopped it. */
    public boolean post(E event) {
        NeoForge.EVENT_BUS.post(event);
        return !(event instanceof ICancellableEvent c && c.isCanceled());
    }
}
