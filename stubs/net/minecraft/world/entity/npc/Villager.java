// Stand-in for Minecraft's net.minecraft.world.entity.npc.Villager: only what WaywardCraft uses.
package net.minecraft.world.entity.npc;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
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

    @Nullable
    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
}
