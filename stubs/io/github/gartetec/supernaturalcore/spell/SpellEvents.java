// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellEvents: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import io.github.gartetec.supernaturalcore.event.EventContainer;
import io.github.gartetec.supernaturalcore.event.EventResult;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Cast events: PRE_CAST may stop a cast before costs are paid; POST_CAST reports the result. */
public final class SpellEvents {
    private SpellEvents() {}

    @FunctionalInterface
    public interface PreCast {
        EventResult onPreCast(SpellCastContext ctx);
    }

    @FunctionalInterface
    public interface PostCast {
        void onPostCast(SpellCastContext ctx, SpellResult result);
    }

    /** Posted on NeoForge.EVENT_BUS before a cast; cancelling stops it. */
    public static class PreCastEvent extends Event implements ICancellableEvent {
        private final SpellCastContext context;

        public PreCastEvent(SpellCastContext context) {
            this.context = context;
        }

        public SpellCastContext getContext() {
            return context;
        }
    }

    /** Posted on NeoForge.EVENT_BUS after a cast ran. */
    public static class PostCastEvent extends Event {
        private final SpellCastContext context;
        private final SpellResult result;

        public PostCastEvent(SpellCastContext context, SpellResult result) {
            this.context = context;
            this.result = result;
        }

        public SpellCastContext getContext() {
            return context;
        }

        public SpellResult getResult() {
            return result;
        }
    }

    public static final EventContainer<PreCast, PreCastEvent> PRE_CAST =
            new EventContainer<>(PreCastEvent.class, (l, e) -> l.onPreCast(e.getContext()));

    public static final EventContainer<PostCast, PostCastEvent> POST_CAST =
            new EventContainer<>(PostCastEvent.class, (l, e) -> {
                l.onPostCast(e.getContext(), e.getResult());
                return EventResult.pass();
            });
}
