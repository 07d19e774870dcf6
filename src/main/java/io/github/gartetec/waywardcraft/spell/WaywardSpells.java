/*
 * Registers every waywardcraft spell in the shared spell registry and adds the level modifiers
 * that raise spell power for the caster. Each static field binds a registry path to a factory.
 * Several fields reuse one implementation class with a different mode or kind argument. init adds
 * five level modifiers to SpellAPI. Their lambdas call the fields' get() and the race helpers only
 * when a level is computed, so they rely on these registrations having already resolved.
 */
package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;
import io.github.gartetec.supernaturalcore.registry.SupernaturalDeferredRegister;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellLevelModifier;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.skill.WaywardSkills;
import io.github.gartetec.waywardcraft.spell.impl.AngelBanishingSpell;
import io.github.gartetec.waywardcraft.spell.impl.AngelicExorcismSpell;
import io.github.gartetec.waywardcraft.spell.impl.AppearanceMagicSpell;
import io.github.gartetec.waywardcraft.spell.impl.AstralProjectionSpell;
import io.github.gartetec.waywardcraft.spell.impl.BanishingSpell;
import io.github.gartetec.waywardcraft.spell.impl.BansheeBanishingSpell;
import io.github.gartetec.waywardcraft.spell.impl.BiokinesisSpell;
import io.github.gartetec.waywardcraft.spell.impl.ChatSpells;
import io.github.gartetec.waywardcraft.spell.impl.CurseOfUnhealingSpell;
import io.github.gartetec.waywardcraft.spell.impl.DisintegrateSpell;
import io.github.gartetec.waywardcraft.spell.impl.DispelSpell;
import io.github.gartetec.waywardcraft.spell.impl.DreamWalkSpell;
import io.github.gartetec.waywardcraft.spell.impl.ElectrokinesisSpell;
import io.github.gartetec.waywardcraft.spell.impl.EnergyProjectionSpell;
import io.github.gartetec.waywardcraft.spell.impl.EnochianWardingSpell;
import io.github.gartetec.waywardcraft.spell.impl.ExorcismSpell;
import io.github.gartetec.waywardcraft.spell.impl.HealingSpell;
import io.github.gartetec.waywardcraft.spell.impl.HolyFireSpell;
import io.github.gartetec.waywardcraft.spell.impl.LocalizationSpell;
import io.github.gartetec.waywardcraft.spell.impl.LocalizationWardingSpell;
import io.github.gartetec.waywardcraft.spell.impl.PhotokinesisSpell;
import io.github.gartetec.waywardcraft.spell.impl.ProtectiveCharmSpell;
import io.github.gartetec.waywardcraft.spell.impl.PushSpell;
import io.github.gartetec.waywardcraft.spell.impl.ThrowSpell;
import io.github.gartetec.waywardcraft.spell.impl.PyrokinesisSpell;
import io.github.gartetec.waywardcraft.spell.impl.ReanimationSpell;
import io.github.gartetec.waywardcraft.spell.impl.RegenerationSpell;
import io.github.gartetec.waywardcraft.spell.impl.ResurrectionSpell;
import io.github.gartetec.waywardcraft.spell.impl.ReverseExorcismSpell;
import io.github.gartetec.waywardcraft.spell.impl.SedationSpell;
import io.github.gartetec.waywardcraft.spell.impl.ServitudeSpell;
import io.github.gartetec.waywardcraft.spell.impl.SnapNeckSpell;
import io.github.gartetec.waywardcraft.spell.impl.StitchingSpell;
import io.github.gartetec.waywardcraft.spell.impl.TrackingSpell;
import io.github.gartetec.waywardcraft.spell.impl.TrapCircleSpell;
import io.github.gartetec.waywardcraft.spell.impl.WeatherSpell;

public final class WaywardSpells {
    private WaywardSpells() {}

    /**
     * Every spell below is registered through this one deferred register under the "waywardcraft"
     * namespace. The static fields must initialise after it, which their textual order guarantees.
     */
    public static final SupernaturalDeferredRegister<Spell> SPELLS =
            SupernaturalDeferredRegister.create(SpellAPI.getSpellRegistry(), "waywardcraft");

    /**
     * Each entry passes a factory rather than a built spell. The field is the handle the rest of
     * the mod uses to reach the registered instance.
     */
    public static final RegistrySupplier<Spell> LOCALIZATION = SPELLS.register("localization", LocalizationSpell::new);
    public static final RegistrySupplier<Spell> LOCALIZATION_WARDING = SPELLS.register("localization_warding", LocalizationWardingSpell::new);
    public static final RegistrySupplier<Spell> ENOCHIAN_WARDING = SPELLS.register("enochian_warding", EnochianWardingSpell::new);
    public static final RegistrySupplier<Spell> TRACKING = SPELLS.register("tracking", TrackingSpell::new);
    public static final RegistrySupplier<Spell> PROTECTIVE_CHARM = SPELLS.register("protective_charm", ProtectiveCharmSpell::new);
    public static final RegistrySupplier<Spell> REGENERATION = SPELLS.register("regeneration", RegenerationSpell::new);
    public static final RegistrySupplier<Spell> HEALING = SPELLS.register("healing", HealingSpell::new);
    public static final RegistrySupplier<Spell> DISPEL = SPELLS.register("dispel", DispelSpell::new);
    public static final RegistrySupplier<Spell> PYROKINESIS = SPELLS.register("pyrokinesis", PyrokinesisSpell::new);
    public static final RegistrySupplier<Spell> HOLY_FIRE = SPELLS.register("holy_fire", HolyFireSpell::new);
    public static final RegistrySupplier<Spell> SNAP_NECK = SPELLS.register("snap_neck", SnapNeckSpell::new);
    public static final RegistrySupplier<Spell> DISINTEGRATE = SPELLS.register("disintegrate", DisintegrateSpell::new);
    public static final RegistrySupplier<Spell> SEDATION = SPELLS.register("sedation", SedationSpell::new);
    /**
     * The two traps share one spell class and differ only in the CircleType passed in. The fairy
     * and Celtic blood traps further down use the same class.
     */
    public static final RegistrySupplier<Spell> DEVILS_TRAP = SPELLS.register("devils_trap", () -> new TrapCircleSpell(CircleType.DEVILS_TRAP));
    public static final RegistrySupplier<Spell> ANGELS_TRAP = SPELLS.register("angels_trap", () -> new TrapCircleSpell(CircleType.ANGELS_TRAP));
    public static final RegistrySupplier<Spell> EXORCISM = SPELLS.register("exorcism", ExorcismSpell::new);
    public static final RegistrySupplier<Spell> REVERSE_EXORCISM = SPELLS.register("reverse_exorcism", ReverseExorcismSpell::new);
    public static final RegistrySupplier<Spell> ANGEL_BANISHING = SPELLS.register("angel_banishing", AngelBanishingSpell::new);
    public static final RegistrySupplier<Spell> SERVITUDE = SPELLS.register("servitude", ServitudeSpell::new);
    public static final RegistrySupplier<Spell> CURSE_OF_UNHEALING = SPELLS.register("curse_of_unhealing", CurseOfUnhealingSpell::new);
    public static final RegistrySupplier<Spell> ASTRAL_PROJECTION = SPELLS.register("astral_projection", AstralProjectionSpell::new);
    public static final RegistrySupplier<Spell> DREAM_WALK = SPELLS.register("dream_walk", DreamWalkSpell::new);
    public static final RegistrySupplier<Spell> RESURRECTION = SPELLS.register("resurrection", ResurrectionSpell::new);
    /**
     * The ghoul and zombie spells reuse the resurrection class with an explicit mode. Plain
     * resurrection uses the class's no-argument constructor instead.
     */
    public static final RegistrySupplier<Spell> RAISE_GHOUL = SPELLS.register("raise_ghoul", () -> new ResurrectionSpell(ResurrectionSpell.Mode.GHOUL));
    public static final RegistrySupplier<Spell> RAISE_ZOMBIE = SPELLS.register("raise_zombie", () -> new ResurrectionSpell(ResurrectionSpell.Mode.ZOMBIE));
    public static final RegistrySupplier<Spell> APPEARANCE_MAGIC = SPELLS.register("appearance_magic", AppearanceMagicSpell::new);
    public static final RegistrySupplier<Spell> STITCHING = SPELLS.register("stitching", StitchingSpell::new);
    public static final RegistrySupplier<Spell> REANIMATION = SPELLS.register("reanimation", ReanimationSpell::new);

    /**
     * WaywardSpellTags.MIND_OR_BODY refers to push, sedation, dream_walk, servitude and snap_neck
     * by the string ids "waywardcraft:<path>". Renaming any of these paths here means editing that
     * set as well, because the set does not follow the fields.
     */
    public static final RegistrySupplier<Spell> PUSH = SPELLS.register("push", PushSpell::new);
    public static final RegistrySupplier<Spell> THROW = SPELLS.register("throw", ThrowSpell::new);
    public static final RegistrySupplier<Spell> BANSHEE_BANISHING = SPELLS.register("banshee_banishing", BansheeBanishingSpell::new);
    public static final RegistrySupplier<Spell> ANGELIC_EXORCISM = SPELLS.register("angelic_exorcism", AngelicExorcismSpell::new);

    public static final RegistrySupplier<Spell> ENERGY_PROJECTION = SPELLS.register("energy_projection", EnergyProjectionSpell::new);
    public static final RegistrySupplier<Spell> PHOTOKINESIS = SPELLS.register("photokinesis", PhotokinesisSpell::new);
    /**
     * Demonic and fairy banishment are two kinds of the same banishing class. The banshee and
     * angel variants above have classes of their own.
     */
    public static final RegistrySupplier<Spell> DEMONIC_BANISHMENT = SPELLS.register("demonic_banishment", () -> new BanishingSpell(BanishingSpell.Kind.DEMON));
    /**
     * The three weather spells differ only in the Weather value they are built with.
     */
    public static final RegistrySupplier<Spell> CONJURE_RAIN = SPELLS.register("conjure_rain", () -> new WeatherSpell(WeatherSpell.Weather.RAIN));
    public static final RegistrySupplier<Spell> CONJURE_THUNDERSTORM = SPELLS.register("conjure_thunderstorm", () -> new WeatherSpell(WeatherSpell.Weather.THUNDER));
    public static final RegistrySupplier<Spell> CLEAR_WEATHER = SPELLS.register("clear_weather", () -> new WeatherSpell(WeatherSpell.Weather.CLEAR));
    /**
     * ENTER_AVALON, PRAYER, LONG_TELEPORT, ENTER_HEAVEN and ANGEL_RADIO are all nested classes of
     * ChatSpells, each registered through its own constructor.
     */
    public static final RegistrySupplier<Spell> ENTER_AVALON = SPELLS.register("enter_avalon", ChatSpells.EnterAvalon::new);
    public static final RegistrySupplier<Spell> FAIRY_BANISHING = SPELLS.register("fairy_banishing", () -> new BanishingSpell(BanishingSpell.Kind.FAIRY));
    public static final RegistrySupplier<Spell> FAIRY_TRAPPING = SPELLS.register("fairy_trapping", () -> new TrapCircleSpell(CircleType.FAIRY_TRAP));
    public static final RegistrySupplier<Spell> CELTIC_BLOOD_TRAPPING = SPELLS.register("celtic_blood_trapping", () -> new TrapCircleSpell(CircleType.CELTIC_TRAP));
    public static final RegistrySupplier<Spell> BIOKINESIS = SPELLS.register("biokinesis", BiokinesisSpell::new);
    public static final RegistrySupplier<Spell> ELECTROKINESIS = SPELLS.register("electrokinesis", ElectrokinesisSpell::new);
    public static final RegistrySupplier<Spell> PRAYER = SPELLS.register("prayer", ChatSpells.Prayer::new);
    public static final RegistrySupplier<Spell> LONG_TELEPORT = SPELLS.register("long_teleport", ChatSpells.LongTeleport::new);
    public static final RegistrySupplier<Spell> ENTER_HEAVEN = SPELLS.register("enter_heaven", ChatSpells.EnterHeaven::new);
    public static final RegistrySupplier<Spell> ANGEL_RADIO = SPELLS.register("angel_radio", ChatSpells.AngelRadio::new);

    /** Registers the spell level modifiers. */
    public static void init() {
        // Personal upgrade levels add to the spell's level.
        SpellAPI.registerLevelModifier((spell, ctx) -> {
            // The upgrade lookup needs both a registry name and a player caster. If either is
            // missing, up is 0, so non-player casters and unregistered spells never gain upgrade
            // levels.
            int up = spell.getRegistryName() != null && ctx.casterPlayer() != null
                    ? WaywardSkills.upgradeLevels(ctx.casterPlayer(), spell.getRegistryName()) : 0;
            // A caster with 3 purchased upgrade levels for this spell gets a +3 delta labelled
            // "upgrades". When up is 0, no delta is added.
            return up > 0 ? SpellLevelModifier.Delta.of(up, "upgrades")
                    : SpellLevelModifier.Delta.none();
        });

        // Spell tags as a power tag: angels empower ALL angelic spells (+2), demons empower demonic (+1).
        SpellAPI.registerLevelModifier((spell, ctx) -> {
            // The bonus needs both the spell's ANGELIC tag and an angelic caster. A demon casting
            // an angelic spell, or an angel casting an untagged spell, gets nothing from this
            // modifier.
            if (spell.hasTag(SpellTags.ANGELIC) && SpellSupport.isAngelic(ctx.caster()))
                return SpellLevelModifier.Delta.of(2,
                        SpellTags.ANGELIC, "angelic caster");
            return SpellLevelModifier.Delta.none();
        });
        SpellAPI.registerLevelModifier((spell, ctx) -> {
            // The demonic bonus is +1, half the angelic one, and follows the same two-sided rule
            // of spell tag plus caster race.
            if (spell.hasTag(SpellTags.DEMONIC) && SpellSupport.isDemonic(ctx.caster()))
                return SpellLevelModifier.Delta.of(1,
                        SpellTags.DEMONIC, "demonic caster");
            return SpellLevelModifier.Delta.none();
        });

        // Angelic healing: regeneration is stronger in an angel's hands.
        SpellAPI.registerLevelModifier((spell, ctx) -> {
            // The spell is matched by identity against the registered regeneration instance, so a
            // separately constructed RegenerationSpell would not match. This check is separate
            // from the tag modifier, so both can apply to one cast.
            if (spell == REGENERATION.get() && SpellSupport.isAngelic(ctx.caster()))
                return SpellLevelModifier.Delta.of(4,
                        SpellTags.ANGELIC, "angelic healing");
            return SpellLevelModifier.Delta.none();
        });

        // Angel tier adds levels to the protective charm.
        SpellAPI.registerLevelModifier((spell, ctx) -> {
            if (spell == PROTECTIVE_CHARM.get()) {
                // Unlike the other race modifiers, this one passes the race straight to
                // RaceUtil.angelTier. A caster with no race reaches it as null.
                int tier = RaceUtil.angelTier(SpellSupport.raceOf(ctx.caster()));
                // The tier becomes the level bonus as-is: tier 3 adds +3 to the charm. A tier of 0
                // or below adds nothing.
                if (tier > 0) return SpellLevelModifier.Delta.of(tier, "angel tier");
            }
            // Every spell other than the protective charm falls through to no delta.
            return SpellLevelModifier.Delta.none();
        });
    }
}
