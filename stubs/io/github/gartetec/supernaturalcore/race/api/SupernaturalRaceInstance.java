// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.race.api;

import java.util.List;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** One entity's race: which race, an optional variant, and a free tag. */
public class SupernaturalRaceInstance {
    private final RaceHolder holder;
    private final SupernaturalRace race;
    private final ResourceLocation raceId;
    private String variant;
    private CompoundTag tag;

    SupernaturalRaceInstance(RaceHolder holder, SupernaturalRace race, ResourceLocation raceId) {
        this.holder = holder;
        this.race = race;
        this.raceId = raceId;
    }

    public SupernaturalRace getRace() {
        return race;
    }

    public ResourceLocation getRaceId() {
        return raceId;
    }

    public String getVariant() {
        return variant;
    }

    void setVariant(String variant) {
        this.variant = variant;
    }

    public CompoundTag getTag() {
        return tag;
    }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    void setTag(CompoundTag tag) {
        this.tag = tag;
    }

    /** Queues a sync of the race to the owner and to players tracking it. */
    public void markDirty() {
        holder.markDirty();
    }

    public Component getDisplayName() {
        Component name = race.getName();
        return name != null ? name : Component.literal(raceId.getPath());
    }

    public SupernaturalRace.Difficulty getDifficulty() {
        return race.getDifficulty();
    }

    public List<SupernaturalAbility> getIntrinsicAbilities(LivingEntity entity) {
        return race.getIntrinsicAbilities(this, entity);
    }
}
