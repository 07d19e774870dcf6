// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.EnergyCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;

public class EnergyCost extends SpellCost {
    private final double amount;

    public EnergyCost(double amount) {
        this.amount = amount;
    }

    public double amount() {
        return amount;
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        return EnergyAPI.hasEnergy(ctx.caster(), amount);
    }

    @Override
    public void pay(SpellCastContext ctx) {
        EnergyAPI.tryConsume(ctx.caster(), amount);
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("Not enough energy (" + fmt(amount) + " needed, "
                + fmt(Math.floor(EnergyAPI.getEnergy(ctx.caster()))) + " left).");
    }
}
