/*
 * Declares the mod's common settings on one NeoForge ModConfigSpec builder and exposes each one
 * through a static reader. Java runs the static fields in the order written, so every value is
 * defined on the shared builder before SPEC is built from it. register passes SPEC to the mod
 * container as a COMMON config and sets the loaded flag. Each reader first asks ready(), which
 * needs both that flag and the spec's own loaded state. Only then does it call get() on the stored
 * value; otherwise it returns a literal written into the reader itself.
 */
package io.github.gartetec.waywardcraft.config;

import java.util.List;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All common tuning knobs, in one commented file.
 *
 * <p>Every reader is safe if it runs before the file is loaded: it falls
 * back to the default declared here.
 */
public final class WaywardConfig {
    /**
     * Everything here is static, so the private constructor keeps the class from being
     * instantiated.
     */
    private WaywardConfig() {}

    /**
     * Every define below adds its entry to this one builder; a new value must be declared above
     * SPEC, because SPEC is built from what the builder holds at that point.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /**
     * The readers for this and every other boolean that defaults to true are written as !ready()
     * || get(). They answer true before load and never reach get() in that case.
     */
    private static final ModConfigSpec.BooleanValue GHOST_CONVERT_ON_DEATH = BUILDER
            .comment("If true, dying can convert a player into a Ghost.",
                    "On Hardcore this happens immediately (death is prevented); otherwise it applies on respawn.")
            .define("ghost.convertOnDeath", true);

    private static final ModConfigSpec.BooleanValue GHOST_OFFER_BUTTON = BUILDER
            .comment("If true, show an extra button (left side of the death screen) to turn into a Ghost.")
            .define("ghost.offerButton", true);

    /**
     * This switch and the per-race switches below are separate values; this class never combines
     * them, so each reader reports only its own setting.
     */
    private static final ModConfigSpec.BooleanValue POSSESSION_GLOBAL = BUILDER
            .comment("Master switch for the possession ability. When false, no race can possess anyone.")
            .define("possession.globalAllowed", true);
    private static final ModConfigSpec.BooleanValue POSSESSION_GHOST = BUILDER
            .comment("Whether ghosts can possess (players, villagers, evil-villager series, corpses).")
            .define("possession.ghostAllowed", true);
    private static final ModConfigSpec.BooleanValue POSSESSION_DEMON = BUILDER
            .comment("Whether demons can possess (players, villagers, evil-villager series, corpses).")
            .define("possession.demonicAllowed", true);
    private static final ModConfigSpec.BooleanValue POSSESSION_ANGEL = BUILDER
            .comment("Whether angels can possess (players, villagers, wandering traders).")
            .define("possession.angelicAllowed", true);

    private static final ModConfigSpec.BooleanValue VFX_USE_PHOTON = BUILDER
            .comment("Use Effekseer (AAA Particles) effects for auras, deaths, smiting and barriers when installed.",
                    "When false (or when an effect has not been authored yet) the vanilla particle visuals are used.")
            .define("vfx.usePhoton", true);

    private static final ModConfigSpec.BooleanValue SPECIES_MONSTER_CHOICE = BUILDER
            .comment("Whether the first-join prompt offers Monster at all (false: everyone starts Human).")
            .define("species.allowMonsterChoice", true);
    /**
     * Works with bornMonsterChance below: that chance is only meant to matter when this prompt is
     * off.
     */
    private static final ModConfigSpec.BooleanValue SPECIES_PROMPT_RACE = BUILDER
            .comment("Ask new players \"Human or Monster?\" (and their name) on their first join. When off, "
                    + "they are born Human, or a monster by bornMonsterChance.")
            .define("species.promptRace", true);
    /**
     * The spec keeps this between 0.0 and 1.0. With the default 0.2 (also the reader's fallback),
     * about one new player in five is born a monster.
     */
    private static final ModConfigSpec.DoubleValue SPECIES_BORN_MONSTER = BUILDER
            .comment("With promptRace off: the chance a new player is born a monster (a random kind from "
                    + "monsterRacePool) instead of Human.")
            .defineInRange("species.bornMonsterChance", 0.2, 0.0, 1.0);
    /**
     * The validator accepts only String entries, and defineListAllowEmpty lets the list be empty.
     */
    private static final ModConfigSpec.ConfigValue<java.util.List<? extends String>> SPECIES_MONSTER_POOL = BUILDER
            .comment("Which monster kinds the first-join Monster choice (and Azazel-free rolls) can produce: "
                    + "vampire, werewolf, shapeshifter.")
            .defineListAllowEmpty("species.monsterRacePool",
                    java.util.List.of("vampire", "werewolf", "shapeshifter", "skinwalker", "kitsune",
                            "arachne", "vetala", "djinn", "amazon", "rakshasa", "banshee", "changeling",
                            "tink", "wicked_witch"),
                    o -> o instanceof String);
    /**
     * Kept between 0.0 and 10.0. By the comment's rule, 2.0 doubles every monster stat boost and
     * 0.0 removes them.
     */
    private static final ModConfigSpec.DoubleValue SPECIES_MONSTER_STATS = BUILDER
            .comment("Multiplier on every monster stat boost (attack, health, speed, attack speed). "
                    + "1.0 = as designed.")
            .defineInRange("species.monsterStatMultiplier", 1.0, 0.0, 10.0);
    private static final ModConfigSpec.BooleanValue SPECIES_VAMPIRE_TURNING = BUILDER
            .comment("Whether vampire blood / a thrall's bite can turn humans into vampires.")
            .define("species.allowVampireTurning", true);
    private static final ModConfigSpec.BooleanValue SPECIES_LYCANTHROPY = BUILDER
            .comment("Whether a werewolf's bite can turn humans.")
            .define("species.allowLycanthropy", true);
    /**
     * The default 0.001 is one chance in a thousand. Only the raw chance is stored here; the 10%
     * floor for alphas in the comment is not applied by this class.
     */
    private static final ModConfigSpec.DoubleValue SPECIES_GRACE_ENHANCE = BUILDER
            .comment("Chance that a monster eating raw grace is grace-enhanced instead of hurt "
                    + "(alphas are always at least 10%).")
            .defineInRange("species.graceEnhanceChance", 0.001, 0.0, 1.0);

    private static final ModConfigSpec.DoubleValue ANGEL_RIT_ZIEN = BUILDER
            .comment("One-time chance, when a player becomes an Angel (naturally or by command), of being a Rit Zien.")
            .defineInRange("angel.ritZienChance", 0.2, 0.0, 1.0);
    /**
     * Its reader uses ready() && get(), so it answers false before load, the same as this default.
     */
    private static final ModConfigSpec.BooleanValue ANGEL_NATURAL_ARCH = BUILDER
            .comment("Whether an Arch Angel Candidate can finish its tree and become an Arch Angel without a command.")
            .define("angel.allowNaturalArchAngel", false);

    private static final ModConfigSpec.DoubleValue DEMON_PRINCE = BUILDER
            .comment("One-time chance, when a player becomes a Demon, of being a Prince of Hell instead.")
            .defineInRange("demon.princeChance", 0.05, 0.0, 1.0);

    /**
     * The lower bound of 1 means a loaded config always asks for at least one kill; the reader
     * falls back to 50.
     */
    private static final ModConfigSpec.IntValue MARK_KILLS = BUILDER
            .comment("People a Human must kill to become Mark Compatible.")
            .defineInRange("mark.humanKillsForCompatibility", 50, 1, 100_000);

    private static final ModConfigSpec.DoubleValue BLOOD_AZAZEL_PRINCE = BUILDER
            .comment("Chance that a Demon drinking Azazel's blood rises to Prince of Hell.")
            .defineInRange("blood.azazelPrinceChance", 0.01, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue BLOOD_ARCH_GRACE = BUILDER
            .comment("Chance that a monster drinking arch angel grace-infused blood is grace-enhanced.")
            .defineInRange("blood.archangelGraceEnhanceChance", 0.1, 0.0, 1.0);
    /**
     * Each blood chance is a separate roll. At the defaults, a Human drinking arch angel blood
     * becomes compatible one time in five, and a Seraphim becomes a Candidate one time in a
     * hundred.
     */
    private static final ModConfigSpec.DoubleValue BLOOD_ARCH_COMPAT = BUILDER
            .comment("Chance that a Human drinking arch angel blood becomes a compatible vessel for that arch angel.")
            .defineInRange("blood.archangelCompatChance", 0.2, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue BLOOD_SERAPHIM = BUILDER
            .comment("Chance that an Angel drinking arch angel blood rises to Seraphim.")
            .defineInRange("blood.seraphimEvolveChance", 0.1, 0.0, 1.0);
    private static final ModConfigSpec.DoubleValue BLOOD_CANDIDATE = BUILDER
            .comment("Chance that a Seraphim drinking arch angel blood becomes an Arch Angel Candidate.")
            .defineInRange("blood.archangelCandidateChance", 0.01, 0.0, 1.0);

    private static final ModConfigSpec.DoubleValue SPECIAL_CHANCE = BUILDER
            .comment("Chance that a player who chooses Human on first join is a Special Child.")
            .defineInRange("special.childChance", 0.03, 0.0, 1.0);
    /**
     * Same String-only, empty-allowed validation as the monster pool; the reader falls back to the
     * same three kinds.
     */
    private static final ModConfigSpec.ConfigValue<java.util.List<? extends String>> SPECIAL_POOL = BUILDER
            .comment("Which kinds a new Special Child can be: brute, telepath, witch.")
            .defineListAllowEmpty("special.typePool", java.util.List.of("brute", "telepath", "witch"),
                    o -> o instanceof String);
    /**
     * At the default 150, by the comment's rule, 300 sips of demon blood are worth +2 attack
     * damage, while 300 sips give +3 max health at the health default of 100.
     */
    private static final ModConfigSpec.IntValue SPECIAL_SIPS_ATTACK = BUILDER
            .comment("Sips of demon blood per +1 attack damage.")
            .defineInRange("special.sipsPerAttack", 150, 1, 100_000);
    private static final ModConfigSpec.IntValue SPECIAL_SIPS_HEALTH = BUILDER
            .comment("Sips of demon blood per +1 max health.")
            .defineInRange("special.sipsPerHealth", 100, 1, 100_000);

    /**
     * Both dodge values are capped at 0.9 by their ranges, so neither one alone can reach a
     * certain dodge.
     */
    private static final ModConfigSpec.DoubleValue DODGE_BASE = BUILDER
            .comment("Dodge chance everyone has before attributes and bonuses.")
            .defineInRange("dodge.base", 0.0, 0.0, 0.9);
    private static final ModConfigSpec.DoubleValue DODGE_TELEPATHY = BUILDER
            .comment("Extra dodge chance a telepath has against someone they have read.")
            .defineInRange("dodge.telepathyBonus", 0.2, 0.0, 0.9);

    // ---- Humans / NPCs ------------------------------------------------

    private static final ModConfigSpec.BooleanValue NPC_ENABLED = BUILDER
            .comment("Whether the mod's humans spawn at all (in the wild and in villages).")
            .define("humans.enabled", true);
    /**
     * The default 0.35 means roughly one placed villager in three brings a human.
     */
    private static final ModConfigSpec.DoubleValue NPC_VILLAGE = BUILDER
            .comment("Chance that a villager placed by a village structure brings a human along.")
            .defineInRange("humans.villageCompanionChance", 0.35, 0.0, 1.0);
    /**
     * By the rule these four comments describe, take the defaults 1, 1, 5 and 10 on a 1–100 roll.
     * A roll of 100 is a demon, 99 an angel, 94–98 a monster and 84–93 a hunter, leaving 1–83 for
     * ordinary people. Each value is range-checked alone; this class does not check their sum.
     */
    private static final ModConfigSpec.IntValue NPC_ROLL_DEMON = BUILDER
            .comment("The d100 rolled for every new human: rolls above 100 - demon are demons; ...")
            .defineInRange("humans.rollDemon", 1, 0, 100);
    private static final ModConfigSpec.IntValue NPC_ROLL_ANGEL = BUILDER
            .comment("...the next this many are angels;")
            .defineInRange("humans.rollAngel", 1, 0, 100);
    private static final ModConfigSpec.IntValue NPC_ROLL_MONSTER = BUILDER
            .comment("...the next this many are a random monster;")
            .defineInRange("humans.rollMonster", 5, 0, 100);
    private static final ModConfigSpec.IntValue NPC_ROLL_HUNTER = BUILDER
            .comment("...the next this many are hunters; the rest are ordinary people.")
            .defineInRange("humans.rollHunter", 10, 0, 100);
    private static final ModConfigSpec.BooleanValue NPC_CAST = BUILDER
            .comment("Whether angel and demon humans use their powers (smiting, pushing) in a fight.")
            .define("humans.useCombatPowers", true);
    private static final ModConfigSpec.DoubleValue NPC_GHOST_CHANCE = BUILDER
            .comment("Chance a plain person or a hunter comes back as a vengeful ghost when killed.")
            .defineInRange("humans.ghostChance", 0.2, 0.0, 1.0);
    /**
     * This chance applies only to those who already became ghosts. With both defaults at 0.2,
     * about 4% of killed plain people or hunters are bound to a carried item, and 16% are bound to
     * the place they died.
     */
    private static final ModConfigSpec.DoubleValue NPC_GHOST_ITEM_CHANCE = BUILDER
            .comment("Of those ghosts, the share bound to something the person carried (it drops, haunted) "
                    + "instead of to where they died.")
            .defineInRange("humans.ghostItemChance", 0.2, 0.0, 1.0);

    // ---- Frankenstein --------------------------------------------------

    private static final ModConfigSpec.DoubleValue FRANK_ROT = BUILDER
            .comment("Minutes a Frankenstein's limb (arm, leg; the torso takes twice as long) takes to rot "
                    + "through and break.",
                    "It falls off at twice that. A fresh one sewn on starts over. 0 turns rot off.")
            .defineInRange("frankenstein.rotMinutes", 60.0, 0.0, 100_000.0);

    // ---- Fae -----------------------------------------------------------

    private static final ModConfigSpec.DoubleValue FAE_COUNT_RATE = BUILDER
            .comment("How many grains a fairy counts each second on its own while held by spilled salt or dust.",
                    "(Pressing the key it is shown counts one more; a wrong key loses two.)")
            .defineInRange("fae.countsPerSecond", 2.0, 0.0, 100.0);
    /**
     * Kept between 1 and 1000. At the defaults, a spilled stack of 16 salt is 64 grains. Counting
     * alone at 2 grains per second, the fairy takes 32 seconds; each right key press shortens that
     * and each wrong one lengthens it.
     */
    private static final ModConfigSpec.IntValue FAE_COUNT_PER_ITEM = BUILDER
            .comment("Grains to count per item in the spilled stack (a stack of 16 salt is 16 times this).")
            .defineInRange("fae.grainsPerItem", 4, 1, 1000);

    /**
     * Entries must be Strings; the default is empty, so no ability is disabled unless the file
     * lists one.
     */
    private static final ModConfigSpec.ConfigValue<java.util.List<? extends String>> ABILITIES_DISABLED = BUILDER
            .comment("Ability ids that can never be activated (e.g. waywardcraft:smite).")
            .defineListAllowEmpty("abilities.disabled", java.util.List.of(), o -> o instanceof String);

    /**
     * Built after every define above; this is the spec that register hands to NeoForge.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Stays false until register runs, so ready() is false before then even if the spec itself
     * reports loaded.
     */
    private static boolean loaded;

    /**
     * The event bus parameter is taken but not used in this body; only the container is.
     */
    public static void register(IEventBus modBus, ModContainer container) {
        // Set before registering, yet readers still fall back until SPEC.isLoaded() also turns
        // true once NeoForge has read the file.
        loaded = true;
        container.registerConfig(ModConfig.Type.COMMON, SPEC);
    }

    /**
     * Both checks must hold before any stored value's get() is called; until then every reader
     * uses its own literal.
     */
    private static boolean ready() {
        return loaded && SPEC.isLoaded();
    }

    // ---- Readers (all fallback-safe) ------------------------------------

    public static boolean ghostConvertOnDeath() {
        return !ready() || GHOST_CONVERT_ON_DEATH.get();
    }

    public static boolean ghostOfferButton() {
        return !ready() || GHOST_OFFER_BUTTON.get();
    }

    public static boolean possessionGlobalAllowed() {
        return !ready() || POSSESSION_GLOBAL.get();
    }

    public static boolean possessionGhostAllowed() {
        return !ready() || POSSESSION_GHOST.get();
    }

    public static boolean possessionDemonicAllowed() {
        return !ready() || POSSESSION_DEMON.get();
    }

    public static boolean possessionAngelicAllowed() {
        return !ready() || POSSESSION_ANGEL.get();
    }

    public static boolean vfxUsePhoton() {
        return !ready() || VFX_USE_PHOTON.get();
    }

    public static boolean allowMonsterChoice() {
        return !ready() || SPECIES_MONSTER_CHOICE.get();
    }

    public static boolean promptRace() {
        return !ready() || SPECIES_PROMPT_RACE.get();
    }

    public static double bornMonsterChance() {
        // The ternary readers for numbers and lists return the stored value once ready. Before
        // that they return the literal after the colon, here 0.2.
        return ready() ? SPECIES_BORN_MONSTER.get() : 0.2;
    }

    public static java.util.List<? extends String> monsterRacePool() {
        // Before load this returns an immutable three-kind list built on each call.
        return ready() ? SPECIES_MONSTER_POOL.get() : java.util.List.of("vampire", "werewolf", "shapeshifter");
    }

    public static double monsterStatMultiplier() {
        return ready() ? SPECIES_MONSTER_STATS.get() : 1.0;
    }

    public static boolean allowVampireTurning() {
        return !ready() || SPECIES_VAMPIRE_TURNING.get();
    }

    public static boolean allowLycanthropy() {
        return !ready() || SPECIES_LYCANTHROPY.get();
    }

    public static double graceEnhanceChance() {
        return ready() ? SPECIES_GRACE_ENHANCE.get() : 0.001;
    }

    public static double ritZienChance() {
        return ready() ? ANGEL_RIT_ZIEN.get() : 0.2;
    }

    public static boolean allowNaturalArchAngel() {
        // Written with && rather than the || used by the other booleans, because its fallback is
        // false.
        return ready() && ANGEL_NATURAL_ARCH.get();
    }

    public static double princeChance() {
        return ready() ? DEMON_PRINCE.get() : 0.05;
    }

    public static int markKillsNeeded() {
        return ready() ? MARK_KILLS.get() : 50;
    }

    public static double azazelPrinceChance() {
        return ready() ? BLOOD_AZAZEL_PRINCE.get() : 0.01;
    }

    public static double archBloodGraceEnhanceChance() {
        return ready() ? BLOOD_ARCH_GRACE.get() : 0.1;
    }

    public static double archBloodCompatChance() {
        return ready() ? BLOOD_ARCH_COMPAT.get() : 0.2;
    }

    public static double seraphimEvolveChance() {
        return ready() ? BLOOD_SERAPHIM.get() : 0.1;
    }

    public static double archCandidateChance() {
        return ready() ? BLOOD_CANDIDATE.get() : 0.01;
    }

    public static double specialChildChance() {
        return ready() ? SPECIAL_CHANCE.get() : 0.03;
    }

    public static java.util.List<? extends String> specialTypePool() {
        // Before load this returns an immutable list of the three kinds brute, telepath and witch.
        return ready() ? SPECIAL_POOL.get() : java.util.List.of("brute", "telepath", "witch");
    }

    public static int sipsPerAttack() {
        return ready() ? SPECIAL_SIPS_ATTACK.get() : 150;
    }

    public static int sipsPerHealth() {
        return ready() ? SPECIAL_SIPS_HEALTH.get() : 100;
    }

    public static double dodgeBase() {
        return ready() ? DODGE_BASE.get() : 0.0;
    }

    public static double telepathyDodgeBonus() {
        return ready() ? DODGE_TELEPATHY.get() : 0.2;
    }

    /**
     * The define for this value has no separate comment line here; like the other true-default
     * booleans, it reads true before load.
     */
    public static boolean humansEnabled() {
        return !ready() || NPC_ENABLED.get();
    }

    public static double humanVillageChance() {
        return ready() ? NPC_VILLAGE.get() : 0.35;
    }

    public static int humanRollDemon() {
        return ready() ? NPC_ROLL_DEMON.get() : 1;
    }

    public static int humanRollAngel() {
        return ready() ? NPC_ROLL_ANGEL.get() : 1;
    }

    public static int humanRollMonster() {
        return ready() ? NPC_ROLL_MONSTER.get() : 5;
    }

    public static int humanRollHunter() {
        // Falls back to 10; together with the demon, angel and monster fallbacks, the pre-load
        // split matches the defaults traced above.
        return ready() ? NPC_ROLL_HUNTER.get() : 10;
    }

    public static double humanGhostChance() {
        return ready() ? NPC_GHOST_CHANCE.get() : 0.2;
    }

    public static double humanGhostItemChance() {
        return ready() ? NPC_GHOST_ITEM_CHANCE.get() : 0.2;
    }

    public static double frankensteinRotMinutes() {
        // At the default 60, by the define's comment, an arm or leg breaks after 60 minutes and
        // falls off at 120. The torso takes 120 and 240 minutes. A value of 0.0 turns rot off.
        return ready() ? FRANK_ROT.get() : 60.0;
    }

    public static double faeCountsPerSecond() {
        // Falls back to 2.0 grains per second; the range allows 0.0, which by the define's comment
        // means no counting on its own.
        return ready() ? FAE_COUNT_RATE.get() : 2.0;
    }

    public static int faeGrainsPerItem() {
        return ready() ? FAE_COUNT_PER_ITEM.get() : 4;
    }

    public static boolean humansUseCombatPowers() {
        return !ready() || NPC_CAST.get();
    }

    /** Whether an ability id is switched off by the config. */
    public static boolean isAbilityDisabled(String id) {
        // Always false before load, matching the empty default. Once loaded, the id must equal a
        // listed entry exactly, namespace included, as in waywardcraft:smite.
        return ready() && ABILITIES_DISABLED.get().contains(id);
    }

}
