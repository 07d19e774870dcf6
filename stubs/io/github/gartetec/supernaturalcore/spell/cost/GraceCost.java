// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.GraceCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;

public class GraceCost extends SpellCost {
    private final double amount;

    public GraceCost(double amount) {
        this.amount = amount;
    }

    public double amount() {
        return amount;
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        return GraceAPI.hasGrace(ctx.caster(), amount);
    }

    @Override
    public void pay(SpellCastContext ctx) {
        GraceAPI.tryConsume(ctx.caster(), amount);
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("Not enough grace (" + fmt(amount) + " needed, "
                + fmt(Math.floor(GraceAPI.getGrace(ctx.caster()))) + " left).");
    }
}
