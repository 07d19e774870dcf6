package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.karma.KarmaSystem;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Werewolf bite infection. A bitten player gets the werewolf hunger and is
 * told so; eating a human heart while it lasts turns them into a Werewolf.
 * The player is reminded of the hunger at regular intervals and told when it
 * runs out.
 */
public final class WerewolfInfection {

	/** How long the bite's hunger lasts: 30 minutes. */
	public static final int HUNGER_TICKS = 20 * 60 * 30;

	/** Human hearts a normal Werewolf must eat to become an elite one. */
	public static final int ELITE_HEARTS = 250;

	/**
	 * Key for the hearts counter in the monster instance's tag.
	 */
	public static final String TAG_HEARTS = "human_hearts_eaten";

	/** Ticks between reminders to infected players (two minutes). */
	private static final int WHISPER_INTERVAL = 2400;

	private WerewolfInfection() {
	}

	public static void init() {
		NeoForge.EVENT_BUS.register(WerewolfInfection.class);
	}

	/**
	 * The bite: gives a player who can be turned and is not yet infected the
	 * werewolf hunger.
	 */
	public static void bitten(LivingEntity victim, LivingEntity werewolf) {
		// An already infected player is skipped, so a second bite neither restarts the 30 minutes
		// nor repeats the message or karma.
		if (!(victim instanceof Player) || !MonsterPowers.canBeTurned(victim) || victim.hasEffect(WaywardEffects.WEREWOLF_HUNGER)) {
			return;
		}
		// Amplifier 0 with particles hidden and the icon shown; the duration is HUNGER_TICKS,
		// 36000 ticks at 20 per second.
		victim.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, HUNGER_TICKS, 0, false, false, true));
		if (victim instanceof ServerPlayer p) {
			p.sendSystemMessage(Component.literal("The bite burns, and then you are hungry. Hungrier than you have ever been.")
					.withStyle(ChatFormatting.DARK_RED));
		}
		KarmaSystem.onInfected(werewolf);
	}

	public static boolean isInfected(LivingEntity e) {
		return e.hasEffect(WaywardEffects.WEREWOLF_HUNGER);
	}

	/**
	 * Only an infected player who is not already a monster and eats a human
	 * heart is turned into a Werewolf. Returns whether the heart was accepted.
	 */
	public static boolean eatHeart(ServerPlayer player, boolean human) {
		// A refused heart returns false, leaving the hunger and its timer as they were.
		if (!isInfected(player) || !human || MonsterUtil.isMonster(player)) {
			return false;
		}
		player.removeEffect(WaywardEffects.WEREWOLF_HUNGER);
		MonsterUtil.become(player, MonsterKind.WEREWOLF, MonsterTier.NORMAL);
		// Turning fills both the food level and saturation to 20.
		player.getFoodData().setFoodLevel(20);
		player.getFoodData().setSaturation(20.0f);
		player.sendSystemMessage(Component.literal("The hunger is gone, and something else has taken its place. You are a Werewolf.")
				.withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
		return true;
	}

	/** Counts a heart eaten by a Werewolf; at {@link #ELITE_HEARTS} a normal Werewolf becomes elite. Other kinds are ignored. */
	public static void countHeart(ServerPlayer player) {
		MonsterUtil.monsterInstance(player).ifPresent(i -> {
			SupernaturalRace found = i.getRace();
			if (found instanceof MonsterRace race && race.getKind() == MonsterKind.WEREWOLF) {
				// A missing tag reads as 0, so the first heart stores 1; the count is saved before
				// the tier check.
				int eaten = i.getOrCreateTag().getInt(TAG_HEARTS) + 1;
				i.getOrCreateTag().putInt(TAG_HEARTS, eaten);
				i.markDirty();
				// Only NORMAL is promoted, so once elite the count keeps rising without another
				// promotion.
				if (race.getTier() == MonsterTier.NORMAL && eaten >= ELITE_HEARTS) {
					MonsterUtil.become(player, MonsterKind.WEREWOLF, MonsterTier.ELITE);
					player.sendSystemMessage(Component.literal("Two hundred and fifty hearts. Your power has grown: you are an Elite Werewolf.")
							.withStyle(ChatFormatting.DARK_RED));
				}
			}
		});
	}

	/** A human killed by an infected player drops its heart. */
	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity dead = event.getEntity();
		if (dead.level().isClientSide()) {
			return;
		}
		// getEntity is the responsible entity, so a kill by an infected player's arrow also
		// counts.
		if (!(event.getSource().getEntity() instanceof ServerPlayer killer) || !isInfected(killer)) {
			return;
		}
		boolean person = RaceUtil.isHumanSpecies(dead);
		if (!person) {
			return;
		}
		dead.spawnAtLocation(HeartItem.of(dead));
		// The true flag shows the line on the action bar, not in chat.
		killer.displayClientMessage(Component.literal("The heart. You want the heart.").withStyle(ChatFormatting.DARK_RED), true);
	}

	/** Tells a player who was never turned that the hunger has run out. */
	@SubscribeEvent
	public static void onExpired(MobEffectEvent.Expired event) {
		if (event.getEffectInstance() == null || event.getEffectInstance().getEffect() != WaywardEffects.WEREWOLF_HUNGER) {
			return;
		}
		// A player who was turned before the hunger ended gets no fading message.
		if (event.getEntity() instanceof ServerPlayer p && !MonsterUtil.isMonster(p)) {
			p.sendSystemMessage(Component.literal("The hunger fades. Whatever was in the bite has burned itself out.")
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/** Reminds every infected, not yet turned player of the hunger every {@link #WHISPER_INTERVAL} ticks. */
	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Fires on server ticks that are multiples of 2400, so a reminder arrives at most two
		// minutes after infection.
		if (event.getServer().getTickCount() % WHISPER_INTERVAL != 0) {
			return;
		}
		for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
			if (isInfected(p) && !MonsterUtil.isMonster(p)) {
				p.sendSystemMessage(Component.literal("You hunger for human hearts.")
						.withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
			}
		}
	}
}
