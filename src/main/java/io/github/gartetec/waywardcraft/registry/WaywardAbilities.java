/*
 * Builds the mod's ability registry: one deferred register under the "waywardcraft" namespace and
 * one public supplier constant per ability, all created while the class is initialized. Most
 * entries pass a constructor reference. Spell-backed entries wrap a lambda that looks up the
 * matching WaywardSpells entry only when the ability invokes it. A few entries pass fixed
 * arguments, such as an entity id and a number, or a chat command template. init() adds an
 * activation listener that checks each ability's id against WaywardConfig and stops activation of
 * disabled ones; any call to it also forces the registrations to have run first.
 */
package io.github.gartetec.waywardcraft.registry;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.AbilityEvents;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.event.EventResult;
import io.github.gartetec.supernaturalcore.registry.RegistrySupplier;
import io.github.gartetec.supernaturalcore.registry.SupernaturalDeferredRegister;
import io.github.gartetec.supernaturalcore.spell.SpellAbility;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.deal.DemonDealAbility;
import io.github.gartetec.waywardcraft.deal.HoundCallAbility;
import io.github.gartetec.waywardcraft.possession.PossessionAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.AerokinesisAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.PartialMaterializationAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.PhasingAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.SmiteAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.TelekinesisAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.TeleportationAbility;
import io.github.gartetec.waywardcraft.races.ghost.ability.ThermokinesisAbility;
import io.github.gartetec.waywardcraft.races.magic.AntiDemonTattooAbility;
import io.github.gartetec.waywardcraft.races.magic.LongRangeTeleportAbility;
import io.github.gartetec.waywardcraft.races.magic.PrayerAbility;
import io.github.gartetec.waywardcraft.races.mark.DemonPromotionAbility;
import io.github.gartetec.waywardcraft.races.mark.TransferMarkAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.AnimalFormAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.ApportingAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.BiteAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.CamouflageAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.DjinnInvisibilityAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.HallucinogenicTouchAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.InfectiousBiteAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.ShapeshiftAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.SniffAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.SonicScreamAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.VetalaBiteAbility;
import io.github.gartetec.waywardcraft.races.monster.ability.WebbingAbility;
import io.github.gartetec.waywardcraft.races.special_child.DemonSmiteAbility;
import io.github.gartetec.waywardcraft.races.special_child.TelepathyAbility;
import io.github.gartetec.waywardcraft.spell.ChatSpellAbility;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;

/**
 * All WaywardCraft abilities.
 *
 * Ghost abilities: telekinesis, smite, possession, astral perception,
 * partial materialization, phasing, teleportation, thermokinesis, aerokinesis.
 *
 * Activation of any ability disabled in the config is interrupted.
 */
public final class WaywardAbilities {

    /**
     * The private constructor keeps the class from being instantiated; everything in it is static
     * and is reached through the constants or init().
     */
    private WaywardAbilities() {}

    /**
     * Java runs static initializers in the order they appear, so this field must stay above every
     * register call below. If it were moved lower, it would still be null when the first register
     * call runs, and class initialization would fail.
     */
    public static final SupernaturalDeferredRegister<SupernaturalAbility> ABILITIES =
            SupernaturalDeferredRegister.create(AbilityAPI.getAbilityRegistry(), "waywardcraft");

    // ── Ghost abilities ───────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> TELEKINESIS =
            ABILITIES.register("telekinesis", TelekinesisAbility::new);

    /**
     * Each register call pairs a path with a factory and returns the RegistrySupplier kept in the
     * constant. Other code reads the constant instead of building the ability itself.
     */
    public static final RegistrySupplier<SupernaturalAbility> SMITE =
            ABILITIES.register("smite", SmiteAbility::new);

    /**
     * The possession ability comes from the possession package rather than the ghost package, but
     * it is still registered in the ghost group.
     */
    public static final RegistrySupplier<SupernaturalAbility> POSSESSION =
            ABILITIES.register("possession", PossessionAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> ASTRAL_PERCEPTION =
            ABILITIES.register("astral_perception", AstralPerceptionAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> PARTIAL_MATERIALIZATION =
            ABILITIES.register("partial_materialization", PartialMaterializationAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> PHASING =
            ABILITIES.register("phasing", PhasingAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> TELEPORTATION =
            ABILITIES.register("teleportation", TeleportationAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> THERMOKINESIS =
            ABILITIES.register("thermokinesis", ThermokinesisAbility::new);

    /**
     * The constant's id string is what init() compares with the config, so renaming a path here
     * changes which config entry disables the ability.
     */
    public static final RegistrySupplier<SupernaturalAbility> AEROKINESIS =
            ABILITIES.register("aerokinesis", AerokinesisAbility::new);

    // ── Magic abilities — non-spell (direct implementation) ───────────────────

    public static final RegistrySupplier<SupernaturalAbility> PRAYER =
            ABILITIES.register("prayer", PrayerAbility::new);

    /**
     * The prayer, tattoo and long-range teleport abilities take no spell supplier; they are built
     * straight from their own classes.
     */
    public static final RegistrySupplier<SupernaturalAbility> ANTI_DEMON_TATTOO =
            ABILITIES.register("anti_demon_tattoo", AntiDemonTattooAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> LONG_RANGE_TELEPORT =
            ABILITIES.register("long_range_teleport", LongRangeTeleportAbility::new);

    // ── Monster abilities ─────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> BITE =
            ABILITIES.register("bite", BiteAbility::new);

    /**
     * Constructor references such as SniffAbility::new let the register call the no-argument
     * constructor whenever it needs an instance.
     */
    public static final RegistrySupplier<SupernaturalAbility> SNIFF =
            ABILITIES.register("sniff", SniffAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> SHAPESHIFT =
            ABILITIES.register("shapeshift", ShapeshiftAbility::new);

    // ── Spell abilities ───────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> PYROKINESIS =
            ABILITIES.register("pyrokinesis", () -> new SpellAbility(() -> WaywardSpells.PYROKINESIS.get()));
    /**
     * The inner lambda calls WaywardSpells.REGENERATION.get() only when the SpellAbility uses its
     * supplier, not when the ability is constructed. Passing WaywardSpells.REGENERATION.get()
     * directly would make constructing the ability depend on that spell entry already being
     * available.
     */
    public static final RegistrySupplier<SupernaturalAbility> REGENERATION =
            ABILITIES.register("regeneration", () -> new SpellAbility(() -> WaywardSpells.REGENERATION.get()));
    public static final RegistrySupplier<SupernaturalAbility> SEDATION =
            ABILITIES.register("sedation", () -> new SpellAbility(() -> WaywardSpells.SEDATION.get()));
    public static final RegistrySupplier<SupernaturalAbility> PROTECTIVE_CHARM =
            ABILITIES.register("protective_charm", () -> new SpellAbility(() -> WaywardSpells.PROTECTIVE_CHARM.get()));
    public static final RegistrySupplier<SupernaturalAbility> ASTRAL_PROJECTION =
            ABILITIES.register("astral_projection", () -> new SpellAbility(() -> WaywardSpells.ASTRAL_PROJECTION.get()));
    public static final RegistrySupplier<SupernaturalAbility> HEALING =
            ABILITIES.register("healing", () -> new SpellAbility(() -> WaywardSpells.HEALING.get()));
    public static final RegistrySupplier<SupernaturalAbility> HOLY_FIRE =
            ABILITIES.register("holy_fire", () -> new SpellAbility(() -> WaywardSpells.HOLY_FIRE.get()));
    public static final RegistrySupplier<SupernaturalAbility> SNAP_NECK =
            ABILITIES.register("snap_neck", () -> new SpellAbility(() -> WaywardSpells.SNAP_NECK.get()));
    public static final RegistrySupplier<SupernaturalAbility> DISINTEGRATE =
            ABILITIES.register("disintegrate", () -> new SpellAbility(() -> WaywardSpells.DISINTEGRATE.get()));
    public static final RegistrySupplier<SupernaturalAbility> EXORCISM =
            ABILITIES.register("exorcism", () -> new SpellAbility(() -> WaywardSpells.EXORCISM.get()));
    /**
     * localization and localization_warding are separate ids backed by separate spell entries, so
     * each can be disabled on its own.
     */
    public static final RegistrySupplier<SupernaturalAbility> LOCALIZATION =
            ABILITIES.register("localization", () -> new SpellAbility(() -> WaywardSpells.LOCALIZATION.get()));
    public static final RegistrySupplier<SupernaturalAbility> LOCALIZATION_WARDING =
            ABILITIES.register("localization_warding", () -> new SpellAbility(() -> WaywardSpells.LOCALIZATION_WARDING.get()));
    public static final RegistrySupplier<SupernaturalAbility> ENOCHIAN_WARDING =
            ABILITIES.register("enochian_warding", () -> new SpellAbility(() -> WaywardSpells.ENOCHIAN_WARDING.get()));
    public static final RegistrySupplier<SupernaturalAbility> TRACKING =
            ABILITIES.register("tracking", () -> new SpellAbility(() -> WaywardSpells.TRACKING.get()));
    public static final RegistrySupplier<SupernaturalAbility> DISPEL =
            ABILITIES.register("dispel", () -> new SpellAbility(() -> WaywardSpells.DISPEL.get()));
    public static final RegistrySupplier<SupernaturalAbility> DEVILS_TRAP =
            ABILITIES.register("devils_trap", () -> new SpellAbility(() -> WaywardSpells.DEVILS_TRAP.get()));
    public static final RegistrySupplier<SupernaturalAbility> ANGELS_TRAP =
            ABILITIES.register("angels_trap", () -> new SpellAbility(() -> WaywardSpells.ANGELS_TRAP.get()));
    public static final RegistrySupplier<SupernaturalAbility> REVERSE_EXORCISM =
            ABILITIES.register("reverse_exorcism", () -> new SpellAbility(() -> WaywardSpells.REVERSE_EXORCISM.get()));
    public static final RegistrySupplier<SupernaturalAbility> ANGEL_BANISHING =
            ABILITIES.register("angel_banishing", () -> new SpellAbility(() -> WaywardSpells.ANGEL_BANISHING.get()));
    public static final RegistrySupplier<SupernaturalAbility> CURSE_OF_UNHEALING =
            ABILITIES.register("curse_of_unhealing", () -> new SpellAbility(() -> WaywardSpells.CURSE_OF_UNHEALING.get()));
    public static final RegistrySupplier<SupernaturalAbility> DREAM_WALK =
            ABILITIES.register("dream_walk", () -> new SpellAbility(() -> WaywardSpells.DREAM_WALK.get()));
    public static final RegistrySupplier<SupernaturalAbility> RESURRECTION =
            ABILITIES.register("resurrection", () -> new SpellAbility(() -> WaywardSpells.RESURRECTION.get()));
    /**
     * Every plain spell entry in this block follows the same two-level pattern: a factory for the
     * ability, and inside it a supplier for the spell. Adding a spell means adding its
     * WaywardSpells entry first and then a line like this one.
     */
    public static final RegistrySupplier<SupernaturalAbility> RAISE_GHOUL =
            ABILITIES.register("raise_ghoul", () -> new SpellAbility(() -> WaywardSpells.RAISE_GHOUL.get()));
    public static final RegistrySupplier<SupernaturalAbility> RAISE_ZOMBIE =
            ABILITIES.register("raise_zombie", () -> new SpellAbility(() -> WaywardSpells.RAISE_ZOMBIE.get()));
    public static final RegistrySupplier<SupernaturalAbility> APPEARANCE_MAGIC =
            ABILITIES.register("appearance_magic", () -> new SpellAbility(() -> WaywardSpells.APPEARANCE_MAGIC.get()));
    public static final RegistrySupplier<SupernaturalAbility> STITCHING =
            ABILITIES.register("stitching", () -> new SpellAbility(() -> WaywardSpells.STITCHING.get()));
    public static final RegistrySupplier<SupernaturalAbility> REANIMATION =
            ABILITIES.register("reanimation", () -> new SpellAbility(() -> WaywardSpells.REANIMATION.get()));
    public static final RegistrySupplier<SupernaturalAbility> SERVITUDE =
            ABILITIES.register("servitude", () -> new SpellAbility(() -> WaywardSpells.SERVITUDE.get()));
    public static final RegistrySupplier<SupernaturalAbility> PUSH =
            ABILITIES.register("push", () -> new SpellAbility(() -> WaywardSpells.PUSH.get()));
    public static final RegistrySupplier<SupernaturalAbility> THROW =
            ABILITIES.register("throw", () -> new SpellAbility(() -> WaywardSpells.THROW.get()));
    public static final RegistrySupplier<SupernaturalAbility> BIOKINESIS =
            ABILITIES.register("biokinesis", () -> new SpellAbility(() -> WaywardSpells.BIOKINESIS.get()));
    public static final RegistrySupplier<SupernaturalAbility> ELECTROKINESIS =
            ABILITIES.register("electrokinesis", () -> new SpellAbility(() -> WaywardSpells.ELECTROKINESIS.get()));
    /**
     * ChatSpellAbility takes a second argument: the chat command text for the spell. Here the
     * angle-bracket placeholders x, y and z show the three coordinates the command expects after
     * the spell name.
     */
    public static final RegistrySupplier<SupernaturalAbility> LONG_TELEPORT =
            ABILITIES.register("long_teleport", () -> new ChatSpellAbility(
                    () -> WaywardSpells.LONG_TELEPORT.get(),
                    "/waywardcraft spell long_teleport <x> <y> <z>"));
    /**
     * This command template has no placeholders, so the spell name alone completes the command.
     */
    public static final RegistrySupplier<SupernaturalAbility> ENTER_HEAVEN =
            ABILITIES.register("enter_heaven", () -> new ChatSpellAbility(
                    () -> WaywardSpells.ENTER_HEAVEN.get(),
                    "/waywardcraft spell enter_heaven"));
    /**
     * The single placeholder lists three alternatives separated by bars: a message, togglesending
     * or togglereceiving.
     */
    public static final RegistrySupplier<SupernaturalAbility> ANGEL_RADIO =
            ABILITIES.register("angel_radio", () -> new ChatSpellAbility(
                    () -> WaywardSpells.ANGEL_RADIO.get(),
                    "/waywardcraft spell angel_radio <message|togglesending|togglereceiving>"));

    // ── Special child ─────────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> TELEPATHY =
            ABILITIES.register("telepathy", TelepathyAbility::new);

    // ── Demon ─────────────────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> DEMON_DEAL =
            ABILITIES.register("demon_deal", DemonDealAbility::new);

    /**
     * hound_call sits next to demon_deal in the demon group, and both come from the deal package.
     */
    public static final RegistrySupplier<SupernaturalAbility> HOUND_CALL =
            ABILITIES.register("hound_call", HoundCallAbility::new);

    // ── Monster abilities ─────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> WOLF_FORM =
            ABILITIES.register("wolf_form", () -> new AnimalFormAbility(
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("wolf"), 0.25));

    /**
     * ResourceLocation.withDefaultNamespace puts the path in the minecraft namespace, so "fox"
     * names the vanilla fox entity type. The numeric argument differs between forms: 0.35 here,
     * 0.25 for wolf_form.
     */
    public static final RegistrySupplier<SupernaturalAbility> FOX_FORM =
            ABILITIES.register("fox_form", () -> new AnimalFormAbility(
                    net.minecraft.resources.ResourceLocation.withDefaultNamespace("fox"), 0.35));

    /**
     * The effect is handed over as a lambda that reads WaywardEffects.SKINWALKER_CURSE when
     * called, not when the ability is built. The trailing 5.0f and false are this bite's settings;
     * venom_bite uses 4.0f and true.
     */
    public static final RegistrySupplier<SupernaturalAbility> SKINWALKER_BITE =
            ABILITIES.register("skinwalker_bite", () -> new InfectiousBiteAbility(
                    io.github.gartetec.waywardcraft.races.monster.MonsterKind.SKINWALKER,
                    () -> WaywardEffects.SKINWALKER_CURSE, 5.0f, false));

    /**
     * This bite uses the same InfectiousBiteAbility class as skinwalker_bite, with a different
     * MonsterKind, effect, number and flag, so the two ids are separate registry entries.
     */
    public static final RegistrySupplier<SupernaturalAbility> VENOM_BITE =
            ABILITIES.register("venom_bite", () -> new InfectiousBiteAbility(
                    io.github.gartetec.waywardcraft.races.monster.MonsterKind.ARACHNE,
                    () -> WaywardEffects.ARACHNE_VENOM, 4.0f, true));

    public static final RegistrySupplier<SupernaturalAbility> WEBBING =
            ABILITIES.register("webbing", WebbingAbility::new);

    /**
     * vetala_bite uses its own class instead of InfectiousBiteAbility, so it takes no MonsterKind
     * or effect supplier here.
     */
    public static final RegistrySupplier<SupernaturalAbility> VETALA_BITE =
            ABILITIES.register("vetala_bite", VetalaBiteAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> HALLUCINOGENIC_TOUCH =
            ABILITIES.register("hallucinogenic_touch", HallucinogenicTouchAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> DJINN_INVISIBILITY =
            ABILITIES.register("djinn_invisibility", DjinnInvisibilityAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> SONIC_SCREAM =
            ABILITIES.register("sonic_scream", SonicScreamAbility::new);

    public static final RegistrySupplier<SupernaturalAbility> CAMOUFLAGE =
            ABILITIES.register("camouflage", CamouflageAbility::new);

    /**
     * Although this block is headed as monster abilities, the banishing, trapping, weather and
     * projection entries from here on are spell-backed and use the same deferred WaywardSpells
     * lookup as the spell block above.
     */
    public static final RegistrySupplier<SupernaturalAbility> BANSHEE_BANISHING =
            ABILITIES.register("banshee_banishing", () -> new SpellAbility(() -> WaywardSpells.BANSHEE_BANISHING.get()));

    public static final RegistrySupplier<SupernaturalAbility> CELTIC_BLOOD_TRAPPING =
            ABILITIES.register("celtic_blood_trapping", () -> new SpellAbility(() -> WaywardSpells.CELTIC_BLOOD_TRAPPING.get()));

    public static final RegistrySupplier<SupernaturalAbility> ANGELIC_EXORCISM =
            ABILITIES.register("angelic_exorcism", () -> new SpellAbility(() -> WaywardSpells.ANGELIC_EXORCISM.get()));

    public static final RegistrySupplier<SupernaturalAbility> ENERGY_PROJECTION =
            ABILITIES.register("energy_projection", () -> new SpellAbility(() -> WaywardSpells.ENERGY_PROJECTION.get()));

    public static final RegistrySupplier<SupernaturalAbility> PHOTOKINESIS =
            ABILITIES.register("photokinesis", () -> new SpellAbility(() -> WaywardSpells.PHOTOKINESIS.get()));

    public static final RegistrySupplier<SupernaturalAbility> DEMONIC_BANISHMENT =
            ABILITIES.register("demonic_banishment", () -> new SpellAbility(() -> WaywardSpells.DEMONIC_BANISHMENT.get()));

    public static final RegistrySupplier<SupernaturalAbility> CONJURE_RAIN =
            ABILITIES.register("conjure_rain", () -> new SpellAbility(() -> WaywardSpells.CONJURE_RAIN.get()));

    /**
     * conjure_rain, conjure_thunderstorm and clear_weather are three separate ids, so each weather
     * spell is enabled or disabled on its own.
     */
    public static final RegistrySupplier<SupernaturalAbility> CONJURE_THUNDERSTORM =
            ABILITIES.register("conjure_thunderstorm", () -> new SpellAbility(() -> WaywardSpells.CONJURE_THUNDERSTORM.get()));

    public static final RegistrySupplier<SupernaturalAbility> CLEAR_WEATHER =
            ABILITIES.register("clear_weather", () -> new SpellAbility(() -> WaywardSpells.CLEAR_WEATHER.get()));

    public static final RegistrySupplier<SupernaturalAbility> FAIRY_BANISHING =
            ABILITIES.register("fairy_banishing", () -> new SpellAbility(() -> WaywardSpells.FAIRY_BANISHING.get()));

    public static final RegistrySupplier<SupernaturalAbility> FAIRY_TRAPPING =
            ABILITIES.register("fairy_trapping", () -> new SpellAbility(() -> WaywardSpells.FAIRY_TRAPPING.get()));

    /**
     * enter_avalon is a chat-driven spell like enter_heaven, with a template that has no
     * arguments.
     */
    public static final RegistrySupplier<SupernaturalAbility> ENTER_AVALON =
            ABILITIES.register("enter_avalon", () -> new ChatSpellAbility(
                    () -> WaywardSpells.ENTER_AVALON.get(),
                    "/waywardcraft spell enter_avalon"));

    /**
     * apporting returns to a directly implemented ability built from its own class.
     */
    public static final RegistrySupplier<SupernaturalAbility> APPORTING =
            ABILITIES.register("apporting", ApportingAbility::new);

    /**
     * This entry uses DjinnInvisibilityAbility, the same class as djinn_invisibility, under a
     * different id. The two registrations each call the factory, and init() checks ids, so
     * disabling one of them in the config leaves the other active.
     */
    public static final RegistrySupplier<SupernaturalAbility> INVISIBILITY =
            ABILITIES.register("invisibility", DjinnInvisibilityAbility::new);

    /**
     * demon_smite uses its own class from the special_child package, separate from the ghost smite
     * entry.
     */
    public static final RegistrySupplier<SupernaturalAbility> DEMON_SMITE =
            ABILITIES.register("demon_smite", DemonSmiteAbility::new);

    // ── Mark abilities ────────────────────────────────────────────────────────

    public static final RegistrySupplier<SupernaturalAbility> TRANSFER_MARK =
            ABILITIES.register("transfer_mark", TransferMarkAbility::new);

    /**
     * transfer_mark and demon_promotion both come from the mark package and are the last entries
     * registered.
     */
    public static final RegistrySupplier<SupernaturalAbility> DEMON_PROMOTION =
            ABILITIES.register("demon_promotion", DemonPromotionAbility::new);

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        // Calling init() first initializes the class, which runs every register call above; after
        // that it adds the listener. Of the callback's five parameters, only the ability instance
        // is used. The listener does not filter by namespace, so it checks every ability that
        // activates through this event, including abilities from other registrars.
        AbilityEvents.ACTIVATE_ABILITY.register((storage, instance, owner, ctx, action) -> {
            // The id's string form is the key passed to the config lookup, so config entries must
            // match that exact text.
            String prefixedId = instance.getAbilityId().toString();
            if (WaywardConfig.isAbilityDisabled(prefixedId)) {
                // For a disabled id, the listener returns an interrupting false result instead of
                // passing, which halts this activation.
                return EventResult.interruptFalse();
            }
            // For an enabled id, passing leaves the activation outcome to whatever else handles
            // the event.
            return EventResult.pass();
        });
    }

}
