package io.github.gartetec.waywardcraft.races;

import com.google.gson.JsonObject;

import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.demon.DemonRace;
import io.github.gartetec.waywardcraft.races.ghost.GhostRace;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Sorts the registered races into their families (angel, demon, ghost, human) and tiers, and
 * enforces what a race change takes away. Every race argument may be null (no race).
 */
public final class RaceUtil {
    private RaceUtil() {}

    @Nullable
    private static SupernaturalRace raceOf(@Nullable LivingEntity entity) {
        if (entity == null) return null;
        return RaceAPI.getRaceFrom(entity).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
    }

    // ── families ──

    public static boolean isDemonRace(@Nullable SupernaturalRace race) {
        return race instanceof DemonRace || (race instanceof DivineRace divine && divine.isDemonic());
    }

    public static boolean isDemonRace(@Nullable LivingEntity entity) {
        return isDemonRace(raceOf(entity));
    }

    public static boolean isAngelicRace(@Nullable SupernaturalRace race) {
        return angelTier(race) >= 0;
    }

    public static boolean isAngelicRace(@Nullable LivingEntity entity) {
        return isAngelicRace(raceOf(entity));
    }

    public static boolean isGhostRace(@Nullable SupernaturalRace race) {
        return race instanceof GhostRace;
    }

    public static boolean isGhostRace(@Nullable LivingEntity entity) {
        return isGhostRace(raceOf(entity));
    }

    /** Human or special child: a soul still counted among the living humans. */
    public static boolean countsAsHuman(@Nullable SupernaturalRace race) {
        return race != null && (race == WaywardRaces.HUMAN.get() || race == WaywardRaces.SPECIAL_CHILD.get());
    }

    /** Human kind in the body: humans, special children and Frankenstein's monsters. */
    public static boolean isHumanSpecies(@Nullable SupernaturalRace race) {
        return countsAsHuman(race) || (race != null && race == WaywardRaces.FRANKENSTEIN.get());
    }

    /** By race when the entity has one; a raceless player or humanlike mob is human too. */
    public static boolean isHumanSpecies(@Nullable LivingEntity entity) {
        if (entity == null) return false;
        SupernaturalRace race = raceOf(entity);
        if (race != null) return isHumanSpecies(race);
        return entity instanceof Player || entity.getType().is(SpeciesTags.HUMANLIKE);
    }

    /** The knights, princes and white eyes of Hell. */
    public static boolean isHellDemon(@Nullable SupernaturalRace race) {
        return race instanceof DivineRace divine && divine.isDemonic();
    }

    // ── tiers ──

    /** 0 angel, 1 Rit Zien, 2 Seraphim, 3 Arch Angel, 4 God; -1 for any other race. */
    public static int angelTier(@Nullable SupernaturalRace race) {
        if (race == null) return -1;
        List<SupernaturalRace> tiers = List.of(WaywardRaces.ANGEL.get(), WaywardRaces.RIT_ZIEN.get(),
                WaywardRaces.SERAPHIM.get(), WaywardRaces.ARCH_ANGEL.get(), WaywardRaces.GOD.get());
        return tiers.indexOf(race);
    }

    /** 1 demon, 2 crossroads demon, 3 knight or prince of Hell, 4 white eyes; 0 for any other race. */
    public static int demonTier(@Nullable SupernaturalRace race) {
        if (race == null) return 0;
        if (race == WaywardRaces.DEMON.get()) return 1;
        if (race == WaywardRaces.CROSSROADS_DEMON.get()) return 2;
        if (race == WaywardRaces.KNIGHT_OF_HELL_DEMON.get() || race == WaywardRaces.PRINCE_OF_HELL_DEMON.get()) return 3;
        if (race == WaywardRaces.WHITE_EYES_DEMON.get()) return 4;
        return isDemonRace(race) ? 1 : 0;
    }

    // ── what a race may keep ──

    /** An embodied angel may wield Smite. */
    public static boolean canWieldSmite(LivingEntity entity) {
        return isAngelicRace(entity) && !PossessionAPI.isDisembodied(entity);
    }

    /** Takes Smite from an entity whose race may no longer wield it; a bodyless angel keeps it, as SmiteAbility lets it strike. */
    public static void enforceSmiteRestriction(LivingEntity living) {
        if (living.level().isClientSide() || canWieldSmite(living)
                || (isAngelicRace(living) && living instanceof ServerPlayer sp && BodylessHelper.isBodyless(sp))) return;
        forget(AbilityAPI.getAbilitiesFrom(living), WaywardAbilities.SMITE.get());
    }

    /** The species skill trees, each with the race family that may keep what it taught. */
    private static final List<Species> SPECIES = List.of(
            new Species("ghost", RaceUtil::isGhostRace),
            new Species("angel", RaceUtil::isAngelicRace),
            new Species("demon", RaceUtil::isDemonRace),
            new Species("human", RaceUtil::countsAsHuman));

    private record Species(String tree, Predicate<SupernaturalRace> member) {}

    /**
     * Takes away the abilities that another species' skill tree taught, once the entity's race no
     * longer belongs to that species and doesn't grant them itself.
     */
    public static void enforceSpeciesSkills(LivingEntity living) {
        if (living.level().isClientSide()) return;
        SupernaturalRace race = raceOf(living);
        Abilities abilities = AbilityAPI.getAbilitiesFrom(living);
        // What the race itself grants stays, even when another species' tree teaches it too.
        List<SupernaturalAbility> intrinsic = RaceAPI.getRaceFrom(living).getRace()
                .map(inst -> inst.getRace().getIntrinsicAbilities(inst, living)).orElse(List.of());
        for (Species species : SPECIES) {
            if (species.member().test(race)) continue;
            SkillTree tree = SkillTreeManager.get(ResourceLocation.fromNamespaceAndPath("waywardcraft", species.tree()), false);
            if (tree == null) continue;
            for (SkillNode node : tree.skills().values()) {
                for (SkillReward reward : node.rewards()) {
                    JsonObject json = reward.toJson();
                    if (json == null || !json.has("ability")) continue;
                    SupernaturalAbility ability = AbilityAPI.getAbilityRegistry()
                            .get(ResourceLocation.parse(json.get("ability").getAsString()));
                    if (!intrinsic.contains(ability)) forget(abilities, ability);
                }
            }
        }
    }

    /** Special children carry the demon-child Smite; everyone else loses it. */
    public static void syncDemonicSmite(ServerPlayer player) {
        Abilities abilities = AbilityAPI.getAbilitiesFrom(player);
        SupernaturalAbility smite = WaywardAbilities.DEMON_SMITE.get();
        boolean has = abilities.getLearnedAbilities().containsKey(smite.getRegistryName());
        boolean should = SpecialChild.isSpecial(player);
        if (should && !has) abilities.learnAbility(smite);
        else if (!should && has) abilities.forgetAbility(smite);
    }

    private static void forget(Abilities abilities, @Nullable SupernaturalAbility ability) {
        if (ability != null && abilities.getLearnedAbilities().containsKey(ability.getRegistryName())) {
            abilities.forgetAbility(ability);
        }
    }

    /** Only a human soul (or one with no race yet) can catch a monster's curse. */
    public static boolean canBeInfected(Player player) {
        SupernaturalRace race = raceOf(player);
        return race == null || countsAsHuman(race);
    }

    /** Angels, demons and the other divine races never need to eat. */
    public static boolean neverNeedsToEat(@Nullable SupernaturalRace race) {
        return isAngelicRace(race) || isDemonRace(race) || (race instanceof DivineRace && !countsAsHuman(race));
    }
}
