// Stand-in for Minecraft's net.minecraft.world.entity.npc.AbstractVillager: only what WaywardCraft uses.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import net.minecraft.world.item.trading.MerchantOffer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public abstract class AbstractVillager extends AgeableMob {
    @Nullable protected MerchantOffers offers;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public void setOffers(@Nullable MerchantOffers offers) { this.offers = offers; }

    /** The offers, built from the trade listings the first time they are asked for. */
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    protected abstract void updateTrades();

    /** Adds up to {@code max} offers from the listings, picked in random order; a listing that yields none is skipped. */
    protected void addOffersFromItemListings(MerchantOffers givenOffers, VillagerTrades.ItemListing[] listings, int max) {
        List<VillagerTrades.ItemListing> order = new ArrayList<>(List.of(listings));
        Collections.shuffle(order, new Random(getRandom().nextLong()));
        int added = 0;
        for (VillagerTrades.ItemListing listing : order) {
            if (added >= max) break;
            MerchantOffer offer = listing.getOffer(this, getRandom());
            if (offer != null) {
                givenOffers.add(offer);
                added++;
            }
        }
    }
}
