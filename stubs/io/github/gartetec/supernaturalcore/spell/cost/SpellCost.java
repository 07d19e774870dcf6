// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.SpellCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;

/** A price of a cast: checked before the cast and paid only when it goes ahead. */
public abstract class SpellCost {
    public abstract boolean canPay(SpellCastContext ctx);

    public abstract void pay(SpellCastContext ctx);

    /** Why the cast was refused when canPay is false. */
    public abstract Component failureMessage(SpellCastContext ctx);

    protected static String fmt(double v) {
        return v == Math.rint(v) ? Long.toString((long) v) : String.format(java.util.Locale.ROOT, "%.1f", v);
    }
}
