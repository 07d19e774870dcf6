// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.race.api.RaceHolder: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.race.api;

import java.util.List;
import java.util.Optional;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.attachment.EntityData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The race store on an entity (players and mobs): a data attachment that is saved with the entity,
 * copied to the new player on respawn, and synced to the owner and to players tracking it.
 */
public class RaceHolder extends EntityData {
    private SupernaturalRaceInstance instance;
    /** Set when loaded from disk: modifiers and intrinsic abilities still have to be put on the entity. */
    private boolean needsApply;

    public RaceHolder() {}

    @Override
    public String kind() {
        return "race";
    }

    @Override
    public SyncTo syncTo() {
        return SyncTo.TRACKERS;
    }

    public Optional<SupernaturalRaceInstance> getRace() {
        return Optional.ofNullable(instance);
    }

    /**
     * Replaces the race: the old race's modifiers and intrinsic abilities go, a fresh instance is
     * made, the new modifiers and intrinsic abilities are applied, onRaceSet runs, and it syncs.
     * keepData true carries the old instance's variant and tag over to the new one.
     */
    public boolean setRace(SupernaturalRace race, boolean keepData) {
        if (race == null || owner == null) return false;
        ResourceLocation id = RaceAPI.getRaceRegistry().getId(race);
        if (id == null) id = race.getRegistryName();
        if (id == null) return false;
        SupernaturalRaceInstance old = instance;
        if (old != null) old.getRace().removeAttributeModifiers(old, owner);
        SupernaturalRaceInstance next = new SupernaturalRaceInstance(this, race, id);
        if (keepData && old != null) {
            next.setVariant(old.getVariant());
            if (old.getTag() != null) next.setTag(old.getTag().copy());
        }
        instance = next;
        needsApply = false;
        race.applyAttributeModifiers(next, owner);
        if (!owner.level().isClientSide()) refreshIntrinsic();
        race.onRaceSet(next, owner);
        markDirty();
        return true;
    }

    /** Learns the race's intrinsic abilities and forgets those of an earlier race. */
    public void refreshIntrinsic() {
        if (owner == null) return;
        Abilities abilities = AbilityAPI.getAbilitiesFrom(owner);
        List<SupernaturalAbility> intrinsic = instance == null ? List.of()
                : instance.getRace().getIntrinsicAbilities(instance, owner);
        abilities.dropIntrinsicExcept(intrinsic);
        for (SupernaturalAbility a : intrinsic) abilities.learnIntrinsic(a);
    }

    /** After loading: puts the race's modifiers back on the entity. */
    public void applyLoaded() {
        if (owner == null || instance == null || !needsApply) return;
        needsApply = false;
        instance.getRace().applyAttributeModifiers(instance, owner);
        if (!owner.level().isClientSide()) refreshIntrinsic();
    }

    /** Every tick on both sides: onTick while canTick, then onFastTick while canFastTick. */
    public void tick() {
        if (owner == null || instance == null) return;
        if (needsApply) applyLoaded();
        SupernaturalRaceInstance inst = instance;
        SupernaturalRace race = inst.getRace();
        if (race.canTick(inst, owner)) race.onTick(inst, owner);
        if (instance == inst && race.canFastTick(inst, owner)) race.onFastTick(inst, owner);
    }

    @Override
    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        if (instance == null) return out;
        out.putString("race", instance.getRaceId().toString());
        if (instance.getVariant() != null) out.putString("variant", instance.getVariant());
        if (instance.getTag() != null) out.put("tag", instance.getTag().copy());
        return out;
    }

    @Override
    public void load(CompoundTag tag) {
        SupernaturalRace race = raceOf(tag);
        if (race == null) {
            instance = null;
            return;
        }
        instance = new SupernaturalRaceInstance(this, race, RaceAPI.getRaceRegistry().getId(race));
        readInto(instance, tag);
        needsApply = true;
    }

    /** Client side: a new race runs the change (modifiers, onRaceSet); the same race only takes the data. */
    @Override
    public void loadSynced(CompoundTag tag) {
        SupernaturalRace race = raceOf(tag);
        if (instance != null && race == instance.getRace()) {
            readInto(instance, tag);
            return;
        }
        if (owner != null && instance != null) instance.getRace().removeAttributeModifiers(instance, owner);
        if (race == null) {
            instance = null;
            return;
        }
        SupernaturalRaceInstance next = new SupernaturalRaceInstance(this, race, RaceAPI.getRaceRegistry().getId(race));
        readInto(next, tag);
        instance = next;
        needsApply = false;
        if (owner != null) {
            race.applyAttributeModifiers(next, owner);
            race.onRaceSet(next, owner);
        }
    }

    private static SupernaturalRace raceOf(CompoundTag tag) {
        if (!tag.contains("race")) return null;
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("race"));
        return id == null ? null : RaceAPI.getRaceRegistry().get(id);
    }

    private static void readInto(SupernaturalRaceInstance inst, CompoundTag tag) {
        inst.setVariant(tag.contains("variant") ? tag.getString("variant") : null);
        inst.setTag(tag.contains("tag") ? tag.getCompound("tag").copy() : null);
    }
}
