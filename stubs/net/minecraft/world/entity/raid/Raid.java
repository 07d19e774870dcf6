// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raid: only what WaywardCraft uses.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;

public class Raid {
    private final int id;
    private final BlockPos center;
    private final Set<UUID> heroesOfTheVillage = new LinkedHashSet<>();
    private RaidStatus status = RaidStatus.ONGOING;

    public Raid(int id, BlockPos center) {
        this.id = id;
        this.center = center;
    }

    public int getId() { return id; }
    public BlockPos getCenter() { return center; }
    /**
     * STOPPED counts as over here, while Minecraft's isOver is true only for victory or loss.
     */
    public boolean isOver() { return status != RaidStatus.ONGOING; }
    public boolean isVictory() { return status == RaidStatus.VICTORY; }
    public boolean isLoss() { return status == RaidStatus.LOSS; }
    public void addHeroOfTheVillage(UUID id) { heroesOfTheVillage.add(id); }
    public void setStatus(RaidStatus status) { this.status = status; }

    /**
     * Writes only the id, status, centre and heroes, while Minecraft also saves wave, tick and
     * omen counters.
     */
    public CompoundTag save(CompoundTag tag) {
        tag.putInt("Id", id);
        tag.putString("Status", status.name().toLowerCase());
        tag.putInt("CX", center.getX());
        tag.putInt("CY", center.getY());
        tag.putInt("CZ", center.getZ());
        ListTag heroes = new ListTag();
        for (UUID u : heroesOfTheVillage) heroes.add(NbtUtils.createUUID(u));
        tag.put("HeroesOfTheVillage", heroes);
        return tag;
    }

    public enum RaidStatus {
        ONGOING,
        VICTORY,
        LOSS,
        STOPPED
    }
}
