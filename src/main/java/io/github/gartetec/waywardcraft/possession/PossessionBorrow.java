package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * While a rider wears a host's body it borrows the host's species abilities: the intrinsic
 * abilities of the host's race. Only those the rider did not already know are taught, and they are
 * recorded, so {@link #end} takes back exactly what was lent and never a power the rider owns (the
 * same rule as AstralProjection's lent ghost powers).
 */
public final class PossessionBorrow {
    private PossessionBorrow() {}

    /** Persistent-data key listing the abilities lent for the current possession. */
    private static final String BORROWED_KEY = "waywardcraft:possession_borrowed";

    /** Registers the logout, clone and respawn handlers on the game bus. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(PossessionBorrow::onLoggedOut);
        NeoForge.EVENT_BUS.addListener(PossessionBorrow::onClone);
        NeoForge.EVENT_BUS.addListener(PossessionBorrow::onRespawn);
    }

    /**
     * Lend {@code rider} the intrinsic abilities of {@code host}'s race that it does not know yet.
     * A host without a race lends nothing. Beginning again adds to the earlier list.
     */
    public static void begin(ServerPlayer rider, LivingEntity host) {
        SupernaturalRaceInstance hostRace = RaceAPI.getRaceFrom(host).getRace().orElse(null);
        if (hostRace == null) return;
        List<SupernaturalAbility> species = hostRace.getRace().getIntrinsicAbilities(hostRace, host);
        Abilities abilities = AbilityAPI.getAbilitiesFrom(rider);
        // A missing key reads as an empty list, so a first possession starts fresh.
        ListTag borrowed = rider.getPersistentData().getList(BORROWED_KEY, Tag.TAG_STRING);
        for (SupernaturalAbility ability : species) {
            // Powers the rider already owns are neither taught nor recorded, so ending the
            // possession cannot strip the rider's own copy. This also keeps a second begin from
            // recording the same loan twice.
            if (!abilities.getLearnedAbilities().containsKey(ability.getRegistryName())) {
                abilities.learnAbility(ability);
                borrowed.add(StringTag.valueOf(ability.getRegistryName().toString()));
            }
        }
        if (!borrowed.isEmpty()) rider.getPersistentData().put(BORROWED_KEY, borrowed);
    }

    /** Take back ONLY what was lent. Ending twice is harmless. */
    public static void end(ServerPlayer rider) {
        if (!rider.getPersistentData().contains(BORROWED_KEY)) return;
        Abilities abilities = AbilityAPI.getAbilitiesFrom(rider);
        for (Tag t : rider.getPersistentData().getList(BORROWED_KEY, Tag.TAG_STRING)) {
            ResourceLocation id = ResourceLocation.tryParse(t.getAsString());
            SupernaturalAbility ability = id == null ? null : AbilityAPI.getAbilityRegistry().get(id);
            // An id that no longer names an ability is skipped.
            if (ability != null) abilities.forgetAbility(ability);
        }
        rider.getPersistentData().remove(BORROWED_KEY);
    }

    /**
     * A player leaving while still riding a mob keeps its loan: the mob host is re-attached at the
     * next login. Otherwise nothing is lent any more, and a leftover list is reclaimed.
     */
    private static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !PossessionAPI.isPossessing(player)) {
            end(player);
        }
    }

    /**
     * Persistent data does not follow a player into its new entity, but learned abilities can, so
     * the list goes along; it is reclaimed on respawn.
     */
    private static void onClone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        CompoundTag next = event.getEntity().getPersistentData();
        if (old.contains(BORROWED_KEY) && !next.contains(BORROWED_KEY)) {
            next.put(BORROWED_KEY, old.get(BORROWED_KEY).copy());
        }
    }

    /** Respawning ends any possession (WaywardCraftEvents clears the host), so the loan ends too. */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) end(player);
    }
}
