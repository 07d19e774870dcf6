// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.SoulCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;

public class SoulCost extends SpellCost {
    private final double amount;

    public SoulCost(double amount) {
        this.amount = amount;
    }

    public double amount() {
        return amount;
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        return SoulAPI.getSoul(ctx.caster()) >= amount;
    }

    @Override
    public void pay(SpellCastContext ctx) {
        SoulAPI.tryConsume(ctx.caster(), amount);
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("Not enough soul (" + fmt(amount) + " needed, "
                + fmt(Math.floor(SoulAPI.getSoul(ctx.caster()))) + " left).");
    }
}
