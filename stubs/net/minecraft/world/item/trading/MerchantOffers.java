// Stand-in for Minecraft's net.minecraft.world.item.trading.MerchantOffers: only what WaywardCraft uses.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/** A trader's list of offers. */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }
}
