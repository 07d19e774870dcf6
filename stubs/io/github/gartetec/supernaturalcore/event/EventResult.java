// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.event.EventResult: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.event;

/** A listener's answer: pass lets the action go on, interruptFalse stops it. */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false);
    private static final EventResult FALSE = new EventResult(true);

    private final boolean interrupts;

    private EventResult(boolean interrupts) {
        this.interrupts = interrupts;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptFalse() {
        return FALSE;
    }

    /** True when this result stops the action. */
    public boolean isInterruptFalse() {
        return interrupts;
    }
}
