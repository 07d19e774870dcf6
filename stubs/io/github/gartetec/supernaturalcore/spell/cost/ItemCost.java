// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.cost.ItemCost: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.cost;

import java.util.ArrayList;
import java.util.List;

import io.github.gartetec.supernaturalcore.spell.SpellCastContext;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Items taken from the caster's inventory (players: main inventory and offhand; mobs: hands). Free in creative. */
public class ItemCost extends SpellCost {
    private final Item item;
    private final int count;

    private ItemCost(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static ItemCost of(ItemLike item, int count) {
        return new ItemCost(item.asItem(), count);
    }

    private static List<ItemStack> stacks(LivingEntity entity) {
        List<ItemStack> out = new ArrayList<>();
        if (entity instanceof Player p) {
            out.addAll(p.getInventory().items);
            out.addAll(p.getInventory().offhand);
        } else {
            out.add(entity.getMainHandItem());
            out.add(entity.getOffhandItem());
        }
        return out;
    }

    private boolean free(SpellCastContext ctx) {
        return ctx.caster() instanceof Player p && p.isCreative();
    }

    @Override
    public boolean canPay(SpellCastContext ctx) {
        if (free(ctx)) return true;
        int have = 0;
        for (ItemStack s : stacks(ctx.caster())) if (!s.isEmpty() && s.is(item)) have += s.getCount();
        return have >= count;
    }

    @Override
    public void pay(SpellCastContext ctx) {
        if (free(ctx)) return;
        int left = count;
        for (ItemStack s : stacks(ctx.caster())) {
            if (left <= 0) break;
            if (s.isEmpty() || !s.is(item)) continue;
            int take = Math.min(left, s.getCount());
            s.shrink(take);
            left -= take;
        }
    }

    @Override
    public Component failureMessage(SpellCastContext ctx) {
        return Component.literal("You need " + count + " ").append(new ItemStack(item).getHoverName()).append(".");
    }
}
