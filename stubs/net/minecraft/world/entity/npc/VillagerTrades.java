// Stand-in for Minecraft's net.minecraft.world.entity.npc.VillagerTrades: only what WaywardCraft uses.
package net.minecraft.world.entity.npc;

import org.jetbrains.annotations.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    public interface ItemListing {
        @Nullable
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }
}
