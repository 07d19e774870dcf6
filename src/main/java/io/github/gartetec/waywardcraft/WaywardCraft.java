/*
 * The mod's entry point, run once by the loader when the mod is loaded, wires every subsystem
 * before the game starts. The constructor works in three ways: it hands the mod event bus to
 * registries that attach themselves, it adds method references that run later when the bus fires
 * their event, and it calls init methods that run immediately. Client-only setup is added last and
 * only on a physical client.
 */
package io.github.gartetec.waywardcraft;

import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.astral.WaywardAstral;
import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.body.BodySystem;
import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.build.BuildControl;
import io.github.gartetec.waywardcraft.chat.ChatSystem;
import io.github.gartetec.waywardcraft.client.WaywardClient;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.combat.GraftSize;
import io.github.gartetec.waywardcraft.combat.LimbEffects;
import io.github.gartetec.waywardcraft.combat.MonsterLore;
import io.github.gartetec.waywardcraft.command.OperatorCommands;
import io.github.gartetec.waywardcraft.command.RealmCommands;
import io.github.gartetec.waywardcraft.command.WaywardCommands;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.construct.ConstructChunks;
import io.github.gartetec.waywardcraft.construct.ConstructControl;
import io.github.gartetec.waywardcraft.construct.ConstructCores;
import io.github.gartetec.waywardcraft.construct.ConstructSkillTrees;
import io.github.gartetec.waywardcraft.construct.Recording;
import io.github.gartetec.waywardcraft.deal.DealSystem;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.entity.human.HumanSystem;
import io.github.gartetec.waywardcraft.entity.human.RealmPopulation;
import io.github.gartetec.waywardcraft.event.VoidDeath;
import io.github.gartetec.waywardcraft.event.WaywardCraftEvents;
import io.github.gartetec.waywardcraft.flesh.PartShapes;
import io.github.gartetec.waywardcraft.hell.Sulfur;
import io.github.gartetec.waywardcraft.item.BloodFilling;
import io.github.gartetec.waywardcraft.karma.KarmaSystem;
import io.github.gartetec.waywardcraft.loot.AncientWritingsLootModifier;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.magic.TrapSystem;
import io.github.gartetec.waywardcraft.morph.ShapeTraits;
import io.github.gartetec.waywardcraft.network.WaywardNetwork;
import io.github.gartetec.waywardcraft.possession.Occupancy;
import io.github.gartetec.waywardcraft.possession.PossessionBorrow;
import io.github.gartetec.waywardcraft.possession.PossessionSystem;
import io.github.gartetec.waywardcraft.possession.RaceTransitions;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.races.angel.AngelTypes;
import io.github.gartetec.waywardcraft.races.ghost.RemainsLoot;
import io.github.gartetec.waywardcraft.races.ghost.SaltBoxSystem;
import io.github.gartetec.waywardcraft.races.ghost.Shrouds;
import io.github.gartetec.waywardcraft.races.ghost.ability.TelekinesisGrab;
import io.github.gartetec.waywardcraft.races.grace.GraceSystem;
import io.github.gartetec.waywardcraft.races.mark.MarkSystem;
import io.github.gartetec.waywardcraft.races.monster.AlphaTelepathy;
import io.github.gartetec.waywardcraft.races.monster.Deafness;
import io.github.gartetec.waywardcraft.races.monster.Fairies;
import io.github.gartetec.waywardcraft.races.monster.MonsterGrowth;
import io.github.gartetec.waywardcraft.races.monster.MonsterPowers;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.races.monster.WerewolfInfection;
import io.github.gartetec.waywardcraft.races.special_child.DodgeSystem;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChildSystem;
import io.github.gartetec.waywardcraft.races.special_child.TelepathyAbility;
import io.github.gartetec.waywardcraft.races.undead.UndeadSystem;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardArtifacts;
import io.github.gartetec.waywardcraft.registry.WaywardAttributes;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardCreativeTabs;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardGameRules;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardMenus;
import io.github.gartetec.waywardcraft.registry.WaywardPotions;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.registry.WaywardSounds;
import io.github.gartetec.waywardcraft.registry.WaywardStructures;
import io.github.gartetec.waywardcraft.registry.WaywardVillagers;
import io.github.gartetec.waywardcraft.skill.WaywardSkills;
import io.github.gartetec.waywardcraft.spell.ServitudeSystem;
import io.github.gartetec.waywardcraft.spell.SpellSystem;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import io.github.gartetec.waywardcraft.storage.RelayControl;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The loader finds this class through the annotation and builds it with the mod's event bus and
 * container, so the constructor must keep that exact parameter list.
 */
@Mod(WaywardCraft.MOD_ID)
public final class WaywardCraft {
	/**
	 * The annotation reads this constant, so changing it changes the mod id the loader matches
	 * against the mod's metadata.
	 */
	public static final String MOD_ID = "waywardcraft";
	/**
	 * A single logger shared by the mod's classes.
	 */
	public static final Logger LOG = LoggerFactory.getLogger("WaywardCraft");

	/**
	 * Everything here runs during construction, before any world exists, so code reached from here
	 * cannot rely on a server, level or player.
	 */
	public WaywardCraft(IEventBus modEventBus, ModContainer modContainer) {
		// Config is set up first and is the only call given the container as well as the bus.
		WaywardConfig.register(modEventBus, modContainer);

		// Only the reference is added here; the method runs later, when the bus fires the event
		// type that its parameter declares.
		modEventBus.addListener(WaywardNetwork::register);

		// Components are registered before the items that follow.
		WaywardComponents.register(modEventBus);

		// Touch the species tags so the class loads at common init.
		SpeciesTags.NON_CORPOREAL.toString();

		// Each of these passes the mod bus on, so the class can attach its own listeners or
		// registers to it.
		WaywardItems.register(modEventBus);
		WaywardSounds.register(modEventBus);
		WaywardEffects.register(modEventBus);
		BodyParts.register(modEventBus);
		WaywardPotions.register(modEventBus);
		WaywardAttributes.register(modEventBus);
		WaywardEntities.register(modEventBus);
		WaywardMenus.register(modEventBus);
		// Chunk handling for constructs is added as a bus listener, while the construct init calls
		// below run at once, in the order written.
		modEventBus.addListener(ConstructChunks::register);
		ConstructControl.init();
		Recording.init();
		ConstructCores.init();
		BuildControl.init();
		ConstructSkillTrees.registerTypes();
		RelayControl.init();
		modEventBus.addListener(RelayControl::registerCapabilities);
		// Unlike the plain init calls around it, the body system is given the mod bus.
		BodySystem.init(modEventBus);
		// Blocks are passed the bus before their block entities, structures, villagers and
		// creative tabs.
		WaywardBlocks.register(modEventBus);
		WaywardBlockEntities.register(modEventBus);
		WaywardStructures.register(modEventBus);
		WaywardVillagers.register(modEventBus);
		WaywardCreativeTabs.register(modEventBus);
		AncientWritingsLootModifier.register(modEventBus);
		// From here on, each subsystem is started with a no-argument call, and each one runs to
		// completion before the next begins.
		WaywardDebug.init();
		WaywardSpells.init();
		WaywardAbilities.init();
		WaywardRaces.init();
		WaywardArtifacts.init();
		WaywardCraftEvents.init();
		WaywardSkills.init();
		// Command classes are called without the bus, like the other no-argument calls.
		WaywardCommands.register();
		GraceSystem.init();
		PossessionSystem.init();
		WaywardGameRules.init();
		RaceTransitions.init();
		WaywardAstral.init();
		MonsterSystem.init();
		TrapSystem.init();
		SaltBoxSystem.init();
		PurgatorySystem.init();
		UndeadSystem.init();
		ChatSystem.init();
		AlphaTelepathy.init();
		SpellSystem.init();
		ServitudeSystem.init();
		SpecialChildSystem.init();
		DodgeSystem.init();
		TelepathyAbility.init();
		AngelTypes.init();
		HumanSystem.init();
		RealmPopulation.init();
		MarkSystem.init();
		Occupancy.init();
		PossessionBorrow.init();
		ShapeTraits.init();
		WaywardAdvancements.init();
		VoidDeath.init();
		KarmaSystem.init();
		RealmCommands.register();
		OperatorCommands.register();
		AimSystem.init();
		LimbEffects.init();
		RemainsLoot.init();
		GraftSize.init();
		VengefulGhosts.init();
		// Data map registration for part shapes waits for its bus event, like the other added
		// listeners.
		modEventBus.addListener(PartShapes::onRegisterDataMaps);
		Shrouds.init();
		MonsterLore.init();
		Sulfur.init();
		Deafness.init();
		MonsterPowers.init();
		WerewolfInfection.init();
		DealSystem.init();
		MagicSchool.init();
		AvalonSystem.init();
		Fairies.init();
		MonsterGrowth.init();
		BloodFilling.init();
		TelekinesisGrab.init();

		// The check keeps client-only classes from loading on a dedicated server, where they would
		// fail to resolve.
		if (FMLEnvironment.dist == Dist.CLIENT) WaywardClient.init(modEventBus);
	}
}
