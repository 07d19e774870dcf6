// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: only what WaywardCraft uses.
package net.minecraft.world.entity.npc;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private final Brain<Villager> brain = new Brain<>();
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private int villagerXp;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    public Brain<Villager> getBrain() { return brain; }

    public VillagerData getVillagerData() { return villagerData; }

    public void setVillagerData(VillagerData data) {
        if (data.getProfession() != villagerData.getProfession()) this.offers = null;
        this.villagerData = data;
    }

    public int getVillagerXp() { return villagerXp; }

    public void setVillagerXp(int xp) { this.villagerXp = xp; }

    /**
     * The brain's job taking, plainly (no walking): a jobless villager claims a job site within 2
     * blocks as its JOB_SITE, then takes the first profession that works at that kind of site.
     */
    @Override
    protected void customServerAiStep() {
        // Only job taking happens here; Minecraft's villager step also raises a villager's level,
        // with new trades, once trading has earned it enough xp.
        if (!(level() instanceof ServerLevel level) || villagerData.getProfession() != VillagerProfession.NONE) return;
        if (!brain.hasMemoryValue(MemoryModuleType.JOB_SITE)) {
            for (BlockPos p : BlockPos.betweenClosed(blockPosition().offset(-2, -1, -2), blockPosition().offset(2, 1, 2))) {
                var poi = PoiTypes.forState(level.getBlockState(p));
                if (poi.isPresent() && BuiltInRegistries.VILLAGER_PROFESSION.stream().anyMatch(j -> j.acquirableJobSite().test(poi.get()))) {
                    brain.setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(level.dimension(), p.immutable()));
                    break;
                }
            }
        }
        brain.getMemory(MemoryModuleType.JOB_SITE).filter(site -> site.dimension() == level.dimension())
                .flatMap(site -> PoiTypes.forState(level.getBlockState(site.pos())))
                .flatMap(poi -> BuiltInRegistries.VILLAGER_PROFESSION.stream().filter(j -> j.heldJobSite().test(poi)).findFirst())
                .ifPresent(job -> setVillagerData(villagerData.setProfession(job)));
    }

    /** Two offers of the current level's listings for the profession, as a villager reaching that level gets. */
    @Override
    protected void updateTrades() {
        Int2ObjectMap<VillagerTrades.ItemListing[]> byLevel = VillagerTrades.TRADES.get(villagerData.getProfession());
        VillagerTrades.ItemListing[] listings = byLevel == null ? null : byLevel.get(villagerData.getLevel());
        if (listings != null) addOffersFromItemListings(getOffers(), listings, 2);
    }

    /**
     * This stub always gives null, so no child is made; Minecraft's villager builds and returns a
     * baby villager.
     */
    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
}
