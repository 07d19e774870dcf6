// Stand-in for NeoForge's net.neoforged.neoforge.common.VillagerTradingManager: posts the trade events when the server loads its data.
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.neoforged.neoforge.event.village.VillagerTradesEvent;

public class VillagerTradingManager {
    /** Each profession's listings by level, as the mods' VillagerTradesEvent listeners fill them (vanilla's own are not stood in for). */
    public static void loadTrades() {
        VillagerTrades.TRADES.clear();
        for (VillagerProfession profession : BuiltInRegistries.VILLAGER_PROFESSION) {
            Int2ObjectMap<List<VillagerTrades.ItemListing>> trades = new Int2ObjectOpenHashMap<>();
            for (int level = 1; level <= 5; level++) trades.put(level, new ArrayList<>());
            NeoForge.EVENT_BUS.post(new VillagerTradesEvent(trades, profession));
            Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = new Int2ObjectOpenHashMap<>();
            trades.forEach((level, listings) -> byLevel.put((int) level, listings.toArray(VillagerTrades.ItemListing[]::new)));
            VillagerTrades.TRADES.put(profession, byLevel);
        }
    }
}
