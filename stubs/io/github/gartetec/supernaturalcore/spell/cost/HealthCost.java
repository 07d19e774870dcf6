// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.HealthCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;

/** Paid in the caster's own health; it may not take the caster's last point. */
public class HealthCost extends SpellCost {
    private final float amount;

    public HealthCost(float amount) {
        this.amount = amount;
    }

    public float amount() {
        return amount;
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        return ctx.caster().getHealth() > amount;
    }

    @Override
    public void pay(SpellCastContext ctx) {
        ctx.caster().hurt(ctx.caster().damageSources().magic(), amount);
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("You are too weak to pay " + fmt(amount) + " health.");
    }
}
