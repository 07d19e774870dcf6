// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.XpLevelCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.akosevilskilltree.XpMath;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Paid in experience worth the given number of levels (free in creative; mobs don't pay). */
public class XpLevelCost extends SpellCost {
    private final int levels;

    public XpLevelCost(int levels) {
        this.levels = levels;
    }

    public int levels() {
        return levels;
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        if (!(ctx.caster() instanceof Player p) || p.isCreative()) return true;
        return XpMath.canAfford(p, levels);
    }

    @Override
    public void pay(SpellCastContext ctx) {
        if (ctx.caster() instanceof Player p && !p.isCreative()) XpMath.take(p, levels);
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("You need " + XpMath.describe(levels) + "."); // describe already says "of experience"
    }
}
