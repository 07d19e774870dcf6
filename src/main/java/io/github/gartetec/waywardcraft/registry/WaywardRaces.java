/*
 * Declares the races this mod adds to SuperNaturalCore's race registry, each as a factory
 * registered under an id through one SupernaturalDeferredRegister. Several ids reuse one class
 * with different arguments: ghosts bound to heaven or hell, the crossroads demon as a DemonRace
 * variant, three graceless ids sharing GracelessRace, and MonsterRace built from a kind, a tier
 * and an optional graced flag. Static fields initialize in textual order when the class loads, and
 * init() exists only to force that load. Vampire, werewolf and shapeshifter get named fields,
 * while every other monster kind is registered in bulk into MORE_MONSTERS.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;
import io.github.gartetec.supernaturalcore.registry.SupernaturalDeferredRegister;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.races.angel.AngelRace;
import io.github.gartetec.waywardcraft.races.arch_angel.ArchAngelRace;
import io.github.gartetec.waywardcraft.races.darkness.DarknessRace;
import io.github.gartetec.waywardcraft.races.death.DeathRace;
import io.github.gartetec.waywardcraft.races.demon.DemonRace;
import io.github.gartetec.waywardcraft.races.demon.WhiteEyesDemonRace;
import io.github.gartetec.waywardcraft.races.frankenstein.FrankensteinRace;
import io.github.gartetec.waywardcraft.races.ghost.GhostRace;
import io.github.gartetec.waywardcraft.races.god.GodRace;
import io.github.gartetec.waywardcraft.races.grace.GracelessRace;
import io.github.gartetec.waywardcraft.races.human.HumanRace;
import io.github.gartetec.waywardcraft.races.knight_of_hell_demon.KnightOfHellDemonRace;
import io.github.gartetec.waywardcraft.races.leviathan.LeviathanRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.prince_of_hell_demon.PrinceOfHellDemonRace;
import io.github.gartetec.waywardcraft.races.rit_zien.RitZienRace;
import io.github.gartetec.waywardcraft.races.seraphim.SeraphimRace;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChildRace;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * WaywardCraft 的种族注册表 —— 把每个种族注册到 SuperNaturalCore 的种族注册表中。
 *
 * @see RaceAPI#getRaceRegistry()
 */
public final class WaywardRaces {

    private WaywardRaces() {
    }

    /**
     * RACES must stay declared above every field that registers with it, including the
     * MORE_MONSTERS initializer. Static fields initialize top to bottom, so moving it lower would
     * leave it null when those registrations run.
     */
    public static final SupernaturalDeferredRegister<SupernaturalRace> RACES =
            SupernaturalDeferredRegister.create(RaceAPI.getRaceRegistry(), "waywardcraft");

    /** 鬼魂 */
    public static final RegistrySupplier<SupernaturalRace> GHOST = RACES.register("ghost", GhostRace::new);
    /** 天堂中的鬼魂 */
    public static final RegistrySupplier<SupernaturalRace> HEAVEN_GHOST = RACES.register(
            "heaven_ghost", () -> new GhostRace(HeavenHelper.HEAVEN));
    /** 地狱中的鬼魂 */
    public static final RegistrySupplier<SupernaturalRace> HELL_GHOST = RACES.register(
            "hell_ghost", () -> new GhostRace(HellHelper.HELL));
    /** 人类 */
    public static final RegistrySupplier<SupernaturalRace> HUMAN = RACES.register("human", HumanRace::new);
    /** 弗兰肯斯坦 */
    public static final RegistrySupplier<SupernaturalRace> FRANKENSTEIN = RACES.register("frankenstein", FrankensteinRace::new);
    /** 天使 */
    public static final RegistrySupplier<SupernaturalRace> ANGEL = RACES.register("angel", AngelRace::new);
    /** 里齐恩 */
    public static final RegistrySupplier<SupernaturalRace> RIT_ZIEN = RACES.register("rit_zien", RitZienRace::new);
    /** 撒拉弗 */
    public static final RegistrySupplier<SupernaturalRace> SERAPHIM = RACES.register("seraphim", SeraphimRace::new);
    /** 大天使 */
    public static final RegistrySupplier<SupernaturalRace> ARCH_ANGEL = RACES.register("arch_angel", ArchAngelRace::new);
    /** 神 */
    public static final RegistrySupplier<SupernaturalRace> GOD = RACES.register("god", GodRace::new);
    /** 地狱王子恶魔 */
    public static final RegistrySupplier<SupernaturalRace> PRINCE_OF_HELL_DEMON = RACES.register(
            "prince_of_hell_demon", PrinceOfHellDemonRace::new);
    /** 地狱骑士恶魔 */
    public static final RegistrySupplier<SupernaturalRace> KNIGHT_OF_HELL_DEMON = RACES.register(
            "knight_of_hell_demon", KnightOfHellDemonRace::new);
    /** 特殊孩子 */
    public static final RegistrySupplier<SupernaturalRace> SPECIAL_CHILD = RACES.register(
            "special_child", SpecialChildRace::new);
    /** 黑暗 */
    public static final RegistrySupplier<SupernaturalRace> DARKNESS = RACES.register("darkness", DarknessRace::new);
    /** 死神 */
    public static final RegistrySupplier<SupernaturalRace> DEATH = RACES.register("death", DeathRace::new);
    /** 利维坦 */
    public static final RegistrySupplier<SupernaturalRace> LEVIATHAN = RACES.register("leviathan", LeviathanRace::new);
    /** 恶魔 */
    public static final RegistrySupplier<SupernaturalRace> DEMON = RACES.register("demon", DemonRace::new);
    /** 路口恶魔 */
    public static final RegistrySupplier<SupernaturalRace> CROSSROADS_DEMON = RACES.register(
            "crossroads_demon", () -> new DemonRace("crossroads_demon", 2));
    /** 白眼恶魔 */
    public static final RegistrySupplier<SupernaturalRace> WHITE_EYES_DEMON = RACES.register(
            "white_eyes_demon", WhiteEyesDemonRace::new);
    /** 失去荣光的天使 */
    public static final RegistrySupplier<SupernaturalRace> GRACELESS_ANGEL =
            RACES.register("graceless_angel", GracelessRace::new);
    /** 失去荣光的里齐恩 */
    public static final RegistrySupplier<SupernaturalRace> GRACELESS_RIT_ZIEN =
            RACES.register("graceless_rit_zien", GracelessRace::new);
    /** 失去荣光的撒拉弗 */
    public static final RegistrySupplier<SupernaturalRace> GRACELESS_SERAPHIM =
            RACES.register("graceless_seraphim", GracelessRace::new);

    // ===== 吸血鬼 =====
    public static final RegistrySupplier<SupernaturalRace> THRALL = RACES.register(
            "thrall", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.THRALL));
    /**
     * Vampire is the only kind here that also gets a THRALL tier (the field above); the other
     * tiers follow NORMAL, ELITE and ALPHA.
     */
    public static final RegistrySupplier<SupernaturalRace> VAMPIRE = RACES.register(
            "vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.NORMAL));
    public static final RegistrySupplier<SupernaturalRace> ELITE_VAMPIRE = RACES.register(
            "elite_vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.ELITE));
    public static final RegistrySupplier<SupernaturalRace> ALPHA_VAMPIRE = RACES.register(
            "alpha_vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.ALPHA));

    // ===== 狼人 =====
    public static final RegistrySupplier<SupernaturalRace> WEREWOLF = RACES.register(
            "werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.NORMAL));
    /**
     * Werewolves use the same tier set as vampires, but with no thrall entry.
     */
    public static final RegistrySupplier<SupernaturalRace> ELITE_WEREWOLF = RACES.register(
            "elite_werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.ELITE));
    public static final RegistrySupplier<SupernaturalRace> ALPHA_WEREWOLF = RACES.register(
            "alpha_werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.ALPHA));

    // ===== 变形者 =====
    public static final RegistrySupplier<SupernaturalRace> SHAPESHIFTER = RACES.register(
            "shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.NORMAL));
    /**
     * Shapeshifters repeat the werewolf pattern: NORMAL, ELITE and ALPHA only.
     */
    public static final RegistrySupplier<SupernaturalRace> ELITE_SHAPESHIFTER = RACES.register(
            "elite_shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.ELITE));
    public static final RegistrySupplier<SupernaturalRace> ALPHA_SHAPESHIFTER = RACES.register(
            "alpha_shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.ALPHA));

    /** 其余怪物种类，以种族 id 为键。 */
    public static final Map<String, RegistrySupplier<SupernaturalRace>> MORE_MONSTERS = registerMoreMonsters();

    /**
     * 吸血鬼/狼人/变形者以外的怪物种类按位阶批量注册：分位阶的种类注册普通/精英/阿尔法，
     * 其余只注册普通；id 为 {@code [位阶前缀_]种类id}。
     */
    private static Map<String, RegistrySupplier<SupernaturalRace>> registerMoreMonsters() {
        // A LinkedHashMap keeps insertion order, which is enum declaration order and, within each
        // kind, NORMAL, ELITE then ALPHA. It also matches the order in which the ids were
        // registered.
        Map<String, RegistrySupplier<SupernaturalRace>> map = new LinkedHashMap<>();
        // Runs during static initialization, between the alpha shapeshifter field and the graced
        // fields, so these ids are registered in that position of the sequence.
        for (MonsterKind kind : MonsterKind.values()) {
            // These three kinds are skipped because they are registered through the named fields
            // above and below, which also cover their graced variants.
            if (kind != MonsterKind.VAMPIRE && kind != MonsterKind.WEREWOLF && kind != MonsterKind.SHAPESHIFTER) {
                // kind.tiered() selects all three tiers; any other kind gets only a NORMAL entry.
                MonsterTier[] tiers = kind.tiered()
                        ? new MonsterTier[]{MonsterTier.NORMAL, MonsterTier.ELITE, MonsterTier.ALPHA}
                        : new MonsterTier[]{MonsterTier.NORMAL};
                // Each tier produces one registration and one map entry, so a tiered kind adds
                // three ids and an untiered kind adds one.
                for (MonsterTier tier : tiers) {
                    // With prefix p and kind id k the id becomes "p_k". An empty prefix gives
                    // plain "k", with no leading underscore.
                    String id = (tier.prefix().isEmpty() ? "" : tier.prefix() + "_") + kind.id();
                    // The enhanced-for variables are fresh on each iteration, so every supplier
                    // captures its own kind and tier pair. The map key is the same id string
                    // passed to register, and a repeated key would replace the earlier map entry.
                    map.put(id, RACES.register(id, () -> new MonsterRace(kind, tier)));
                }
            }
        }
        // Callers look up these suppliers by race id, since they have no named fields.
        return map;
    }

    // ===== 拥有荣光的怪物 =====
    public static final RegistrySupplier<SupernaturalRace> GRACED_VAMPIRE = RACES.register(
            "graced_vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.NORMAL, true));
    /**
     * Graced variants pass true as the third MonsterRace argument. Only vampire, werewolf and
     * shapeshifter get them, at NORMAL, ELITE and ALPHA, with no graced thrall.
     */
    public static final RegistrySupplier<SupernaturalRace> GRACED_ELITE_VAMPIRE = RACES.register(
            "graced_elite_vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.ELITE, true));
    public static final RegistrySupplier<SupernaturalRace> GRACED_ALPHA_VAMPIRE = RACES.register(
            "graced_alpha_vampire", () -> new MonsterRace(MonsterKind.VAMPIRE, MonsterTier.ALPHA, true));
    public static final RegistrySupplier<SupernaturalRace> GRACED_WEREWOLF = RACES.register(
            "graced_werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.NORMAL, true));
    /**
     * The werewolf graced variants mirror the three vampire ones, differing only in kind.
     */
    public static final RegistrySupplier<SupernaturalRace> GRACED_ELITE_WEREWOLF = RACES.register(
            "graced_elite_werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.ELITE, true));
    public static final RegistrySupplier<SupernaturalRace> GRACED_ALPHA_WEREWOLF = RACES.register(
            "graced_alpha_werewolf", () -> new MonsterRace(MonsterKind.WEREWOLF, MonsterTier.ALPHA, true));
    public static final RegistrySupplier<SupernaturalRace> GRACED_SHAPESHIFTER = RACES.register(
            "graced_shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.NORMAL, true));
    /**
     * The shapeshifter graced variants complete the same three-by-three grid of kind and tier.
     */
    public static final RegistrySupplier<SupernaturalRace> GRACED_ELITE_SHAPESHIFTER = RACES.register(
            "graced_elite_shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.ELITE, true));
    public static final RegistrySupplier<SupernaturalRace> GRACED_ALPHA_SHAPESHIFTER = RACES.register(
            "graced_alpha_shapeshifter", () -> new MonsterRace(MonsterKind.SHAPESHIFTER, MonsterTier.ALPHA, true));

    // ===== 亡灵 =====
    public static final RegistrySupplier<SupernaturalRace> GHOUL = RACES.register(
            "ghoul", () -> new UndeadRace(UndeadRace.Kind.GHOUL));
    /**
     * The undead take their kind from UndeadRace's own Kind enum, not from MonsterKind, so they
     * have no tier or graced flag.
     */
    public static final RegistrySupplier<SupernaturalRace> ZOMBIE = RACES.register(
            "zombie", () -> new UndeadRace(UndeadRace.Kind.ZOMBIE));

    /**
     * Every registration above depends on this class being loaded, so something must call init()
     * before the race registry is populated.
     */
    public static void init() {
        // 空方法：调用它即触发本类加载，执行上面的静态注册。
    }
}
