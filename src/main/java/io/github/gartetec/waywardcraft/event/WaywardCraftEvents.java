package io.github.gartetec.waywardcraft.event;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.bounditem.BoundItemTracker;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.enchantment.GhostItemData;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.possession.Occupancy;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.possession.PossessionData;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.DeathLootHelper;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.HauntedItemTracker;
import io.github.gartetec.waywardcraft.races.ghost.RemainsLoot;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.AstralProjection;
import io.github.gartetec.waywardcraft.spell.SpellSystem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WaywardCraftEvents {
	private static WaywardCraftEvents INSTANCE;

	public static void init() {
		// Registers the single instance at most once, so repeated init calls never add duplicate
		// handlers.
		if (INSTANCE == null) {
			INSTANCE = new WaywardCraftEvents();
			NeoForge.EVENT_BUS.register(INSTANCE);
		}
	}

	private WaywardCraftEvents() {
	}

	/**
	 * Species death flourish: demons get a dark death effect; angels get a bright burst that
	 * blinds onlookers facing it and leaves a wing stain on the ground.
	 */
	public static void playSpeciesDeath(LivingEntity dead) {
		if (!(dead.level() instanceof ServerLevel vfxLevel)) return;
		// A missing race gives null, which matches neither the demon nor the angel branch, so no
		// effect plays.
		SupernaturalRace deathRace = RaceAPI.getRaceFrom(dead).getRace()
				.map(SupernaturalRaceInstance::getRace).orElse(null);
		if (RaceUtil.isDemonRace(deathRace)) {
			S2CPlayFxPayload.sendToArea(vfxLevel, dead.position(), WaywardEffects.DEMON_DEATH);
		} else if (RaceUtil.isAngelicRace(deathRace)) {
			S2CPlayFxPayload.sendToArea(vfxLevel, dead.position(), WaywardEffects.ANGEL_DEATH,
					null, 3.0F);
			double ex = dead.getX();
			double ey = dead.getY() + 1.0;
			double ez = dead.getZ();
			if (!WaywardEffects.effekseerInstalled()) {
				// Vanilla particle fallback when Effekseer is not installed.
				vfxLevel.sendParticles(ParticleTypes.FLASH, ex, ey, ez, 6, 0.3, 0.3, 0.3, 0.0);
				vfxLevel.sendParticles(ParticleTypes.END_ROD, ex, ey, ez, 240, 0.1, 0.1, 0.1, 0.9);
				vfxLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK, ex, ey, ez, 120, 0.2, 0.2, 0.2, 0.6);
			}
			vfxLevel.playSound(null, ex, ey, ez, SoundEvents.BEACON_DEACTIVATE,
					SoundSource.PLAYERS, 3.0F, 0.5F);
			vfxLevel.playSound(null, ex, ey, ez, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
					SoundSource.PLAYERS, 2.0F, 1.6F);
			// Blind any onlooker facing the burst with line of sight to it.
			Vec3 burst = new Vec3(ex, ey, ez);
			for (LivingEntity onlooker : vfxLevel.getEntitiesOfClass(LivingEntity.class,
					dead.getBoundingBox().inflate(32.0),
					e -> e != dead && e.isAlive())) {
				if (onlooker instanceof ServerPlayer op
						&& (op.isCreative() || op.isSpectator())) continue;
				Vec3 to = burst.subtract(onlooker.getEyePosition());
				// Skips an onlooker whose eyes are within 0.1 blocks of the burst, where
				// normalising the direction would be meaningless.
				if (to.lengthSqr() < 0.01) continue;
				// A dot product of at least 0.6 means the burst lies within about 53 degrees of
				// the view direction.
				if (to.normalize().dot(onlooker.getViewVector(1.0F)) < 0.6) continue; // not facing it
				if (!onlooker.hasLineOfSight(dead)) continue;
				// 80 ticks is 4 seconds of blindness, plus darkness for the same time. Creative
				// and spectator players within 32 blocks are exempt.
				onlooker.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 80, 0, false, false, true));
				onlooker.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, false));
			}
			// Leave a wing stain where the angel died
			SpellSystem.placeWingStain(dead);
		}
	}

	@SubscribeEvent
	public void onDeath(LivingDeathEvent event) {
		// Non-player deaths are handled only on the server and never for parked body entities. A
		// body dying gets no flourish here; a player's own flourish is played in the branch below.
		if (!(event.getEntity() instanceof ServerPlayer) && !event.getEntity().level().isClientSide && !(event.getEntity() instanceof BodyEntity)) {
			playSpeciesDeath(event.getEntity());
			return;
		}
		if (event.getEntity() instanceof ServerPlayer player) {
			if (player.level().isClientSide()) return;
			// species death VFX (mobs handled above)
			playSpeciesDeath(player);
			// a projecting player whose body dies: the projection ends
			AstralProjection.endProjection(player, false);
			// Discard the player's parked body entity
			if (BodyAPI.hasBody(player)) {
				BodyEntity body = BodyAPI.findBody(player);
				if (body != null) body.discard();
				BodyAPI.clear(player);
			}
			// A ghost in a free realm cannot die: death is cancelled (health restored) and the
			// damaged soul grows instead; a spent soul outside heaven demonifies.
			if (GhostUtil.isGhost(player) && GhostUtil.isInFreeRealm(player)) {
				event.setCanceled(true);
				// Health has to be restored by hand: cancelling the death does not undo the damage
				// that caused it.
				player.setHealth(player.getMaxHealth());
				boolean heaven = HeavenHelper.isHeaven(player.level());
				long now = player.level().getGameTime();
				// The death is cancelled even while on cooldown, but the soul grows at most once
				// every 10 ticks. Several death events in quick succession therefore add only 1.0
				// of damaged soul.
				long cd = player.getPersistentData().getLong("waywardcraft:soul_damage_cd");
				if (now >= cd) {
					player.getPersistentData().putLong("waywardcraft:soul_damage_cd", now + 10L);
					GhostUtil.addDamagedSoul(player, 1.0);
					if (heaven) {
						// heaven: the damaged soul is capped at 70 and never demonifies
						if (GhostUtil.getDamagedSoul(player) > 70.0) GhostUtil.setDamagedSoul(player, 70.0);
					} else if (GhostUtil.isSoulSpent(player)) {
						GhostUtil.demonify(player);
					}
				}
				return;
			}
			// Races that can become ghosts record where they died and save their death loot.
			if (RaceAPI.getRaceFrom(player).getRace()
					.map(r -> GhostUtil.canBecomeGhost(r.getRace()))
					.orElse(false)) {
				BlockPos deathPos = player.blockPosition();
				var data = player.getPersistentData();
				data.putInt("waywardcraft:death_x", deathPos.getX());
				data.putInt("waywardcraft:death_y", deathPos.getY());
				data.putInt("waywardcraft:death_z", deathPos.getZ());
				data.putString("waywardcraft:death_dim", player.level().dimension().location().toString());
				DeathLootHelper.saveOnDeath(player);
			}
			// This runs after the death position and loot are saved above, so a hardcore
			// conversion still has both.
			if (WaywardConfig.ghostConvertOnDeath() && player.serverLevel().getLevelData().isHardcore()) {
				event.setCanceled(true);
				player.setHealth(player.getMaxHealth());
				GhostConversion.convertToGhost(player);
			}
			return;
		}
	}

	/** Demon/bodyless/ghost respawns route to their plane's spawn (ghosts: their current realm) instead of the bed. */
	@SubscribeEvent
	public void onRespawnPosition(PlayerRespawnPositionEvent event) {
		ServerPlayer player = event.getEntity() instanceof ServerPlayer sp ? sp : null;
		if (player == null) return;
		SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
				.map(SupernaturalRaceInstance::getRace)
				.orElse(null);
		ResourceKey<Level> where = null;
		// Ghosts are checked first, so a ghost goes to its current realm whatever its race. Having
		// no realm, or a level that is not loaded, leaves the normal bed or world spawn in place.
		if (GhostUtil.isGhost(player)) where = GhostUtil.realmOf(player);
		else if (RaceUtil.isDemonRace(race)) where = HellHelper.HELL;
		else if (BodylessHelper.isBodylessRace(race)) where = HeavenHelper.HEAVEN;
		if (where == null) return;
		ServerLevel level = player.server.getLevel(where);
		if (level == null) return;
		Vec3 spawn = HellHelper.realmSpawn(level);
		event.setDimensionTransition(new DimensionTransition(
				level, spawn, Vec3.ZERO, player.getYRot(), player.getXRot(),
				DimensionTransition.DO_NOTHING));
		// Stops the original bed or anchor position from being carried over onto the redirected
		// spawn.
		event.setCopyOriginalSpawnPosition(false);
	}

	@SubscribeEvent
	public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Any exception is logged and not rethrown, so the rest of respawn goes ahead. The steps
		// after the failing one are skipped.
		try {
			// Clear any leftover possession host on respawn.
			PossessionData pd = PossessionAPI.get(player);
			// Clears the host only when one is recorded.
			if (pd.getHostUuid() != null) {
				pd.setHostUuid(null);
				pd.setHostPlayer(false);
				pd.setHostNbt(null);
				pd.setHostType(null);
				pd.setInInnerWorld(false);
			}

			// Clear the ghost's iron lock and materialization on respawn.
			GhostUtil.getGhostInstance(player).ifPresent(g -> {
				io.github.gartetec.waywardcraft.races.ghost.GhostData.setIronLockTicks(g, 0);
				io.github.gartetec.waywardcraft.races.ghost.GhostData.setMaterialized(g, player, false);
				var abs = AbilityAPI.getAbilitiesFrom(player);
				abs.getAbility(WaywardAbilities.PARTIAL_MATERIALIZATION.get())
						.ifPresent(i -> i.setToggled(false));
			});
			// A pending ghost conversion runs now that the respawn is complete; otherwise the
			// death-loot handling is finished.
			boolean becoming = GhostConversion.consumePendingGhost(player);
			// A pending conversion replaces the death-loot drop; the held loot and remains are
			// dropped only when no conversion is pending.
			if (becoming) {
				GhostConversion.convertToGhost(player);
			} else {
				DeathLootHelper.dropHeld(player);
				RemainsLoot.dropWhereDied(player);
				GhostConversion.deathDone(player);
			}

			// Dissolve body on respawn → become bodyless
			SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
					.map(SupernaturalRaceInstance::getRace)
					.orElse(null);
			// Ghost races are excluded from re-embodying, because they keep their disembodied
			// state across respawn.
			if (BodylessHelper.isBodylessRace(race)) {
				BodylessHelper.enterBodyless(player);
			} else if (!RaceUtil.isGhostRace(race) && PossessionAPI.isDisembodied(player)) {
				// Non-bodyless, non-ghost soul that was disembodied: respawn embodied, under the veil.
				PossessionAPI.embody(player);
				SpellSystem.veil(player);
			}

			// Enforce the ghost's current realm on respawn.
			ResourceKey<Level> ghostRealm = GhostUtil.realmOf(player);
			// This repeats the routing done in onRespawnPosition as a safety net. It teleports
			// only when the player is not already in the target level, so it does nothing when
			// that routing already worked.
			if (ghostRealm != null && GhostUtil.isGhost(player)) {
				ServerLevel realm = player.server.getLevel(ghostRealm);
				if (realm != null && realm != player.serverLevel()) {
					Vec3 spawn = HellHelper.realmSpawn(realm);
					player.teleportTo(realm, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
				}
			} else {
				SupernaturalRace respRace = RaceAPI.getRaceFrom(player).getRace()
						.map(SupernaturalRaceInstance::getRace)
						.orElse(null);
				if (RaceUtil.isDemonRace(respRace)) {
					// Demons always respawn in hell
					ServerLevel hell = HellHelper.hell(player.server);
					if (hell != null && hell != player.serverLevel()) {
						Vec3 spawn = HellHelper.realmSpawn(hell);
						player.teleportTo(hell, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
					}
				} else if (BodylessHelper.isBodylessRace(respRace)) {
					// Bodyless races always respawn in heaven
					ServerLevel heaven = player.server.getLevel(HeavenHelper.HEAVEN);
					if (heaven != null && heaven != player.serverLevel()) {
						// Heaven uses the level's shared spawn here, while onRespawnPosition uses
						// HellHelper.realmSpawn for every plane.
						Vec3 spawn = Vec3.atCenterOf(heaven.getSharedSpawnPos());
						player.teleportTo(heaven, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
					}
				}
			}
		} catch (Exception e) {
			WaywardCraft.LOG.error("WaywardCraft error during respawn handling", e);
		}
	}

	/**
	 * Preserve the pending-ghost flag, death markers and spiritbound items across death/respawn.
	 */
	@SubscribeEvent
	public void onPlayerClone(PlayerEvent.Clone event) {
		// What the death left in the inventory, the spiritbound items onDrops put back, goes on.
		if (event.isWasDeath()) event.getEntity().getInventory().replaceWith(event.getOriginal().getInventory());
		// Sets the flag to true whenever the key exists, whatever value the original stored.
		if (event.getOriginal().getPersistentData().contains("waywardcraft:pending_ghost")) {
			event.getEntity().getPersistentData().putBoolean("waywardcraft:pending_ghost", true);
		}
		// Death position, held loot, free-realm residency and death-loot markers carry over.
		var orig = event.getOriginal().getPersistentData();
		var next = event.getEntity().getPersistentData();
		for (String key : new String[] {"waywardcraft:death_x", "waywardcraft:death_y", "waywardcraft:death_z",
				"waywardcraft:death_dim", DeathLootHelper.heldKey(), "waywardcraft:free_realm", "waywardcraft:death_id",
				"waywardcraft:death_body", "waywardcraft:remains_loot", "waywardcraft:remains_loot_at",
				"waywardcraft:death_id_fresh", "waywardcraft:death_id_tick"}) {
			// This overwrites any value already set and ignores PER_LIFE_KEYS, so these markers
			// always survive a death. copy() gives the new entity its own tags instead of sharing
			// the original's.
			if (orig.contains(key)) next.put(key, orig.get(key).copy());
		}
	}

	@SubscribeEvent
	public void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Release any telekinesis grip on disconnect
		io.github.gartetec.waywardcraft.races.ghost.ability.TelekinesisGrab.release(player);

		// Only a player host is released; mob possession is restored on login.
		if (PossessionAPI.isPossessing(player)) {
			// A mob host is left in place so that PossessionAPI.restoreMobHost can re-attach it on
			// the next login.
			if (PossessionAPI.get(player).isHostPlayer()) {
				PossessionAPI.stopPossessing(player, true);
			}
		}
		// Eject all spirits occupying the leaving player.
		Occupancy.ejectAll(player);
		// Reset after ejecting occupants, so the next login starts outside the inner world.
		PossessionAPI.get(player).setInInnerWorld(false);
	}

	@SubscribeEvent
	public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// First-ever join (no race picked yet): default to human.
			if (RaceAPI.getRaceFrom(player).getRace().isEmpty()) {
				RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
			}
			io.github.gartetec.waywardcraft.races.monster.RaceChoice.onLogin(player);
			// Re-attach any mob host that survived the logout.
			PossessionAPI.restoreMobHost(player);
			// Give the Hunter's Journal on first ever join (guarded by per-player flag).
			String key = "waywardcraft:gave_book";
			// The journal is Patchouli's book item carrying the journal's book id. The flag is set
			// only when Patchouli is there, so a missing one is retried on every login.
			if (!player.getPersistentData().getBoolean(key)) {
				net.minecraft.resources.ResourceLocation patchouli = net.minecraft.resources.ResourceLocation.parse("patchouli:book");
				net.minecraft.world.item.Item book = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(net.minecraft.resources.ResourceLocation.parse("patchouli:guide_book"));
				@SuppressWarnings("unchecked")
				var bookId = (net.minecraft.core.component.DataComponentType<net.minecraft.resources.ResourceLocation>)
						net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.get(patchouli);
				if (book != net.minecraft.world.item.Items.AIR && bookId != null) {
					player.getPersistentData().putBoolean(key, true);
					net.minecraft.world.item.ItemStack journal = new net.minecraft.world.item.ItemStack(book);
					journal.set(bookId, net.minecraft.resources.ResourceLocation.parse("waywardcraft:hunters_journal"));
					player.getInventory().add(journal);
				}
			}
		}
	}

	@SubscribeEvent
	public void onDrops(LivingDropsEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			RegistryAccess lookup = player.registryAccess();
			Iterator<ItemEntity> it = event.getDrops().iterator();
			while (it.hasNext()) {
				ItemEntity drop = it.next();
				ItemStack stack = drop.getItem();
				// spiritbound items are not dropped: they go back into the inventory
				if (WaywardEnchantments.isSpiritbound(stack, lookup)) {
					it.remove();
					// The drop is taken off the list before the add. The item entity is discarded
					// only when add reports success.
					if (player.getInventory().add(stack)) {
						drop.discard();
					}
				}
			}
		}
	}

	/** Classify item entities on spawn. */
	@SubscribeEvent
	public void onItemEntityJoin(EntityJoinLevelEvent event) {
		// Item tracking is server-side only.
		if (event.getLevel().isClientSide()) return;
		if (event.getEntity() instanceof ItemEntity itemEntity) {
			// Track haunted item entities
			HauntedItemTracker.onItemEntityJoin(itemEntity);
			// Register ghost remains items
			io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.onRemainsItemJoin(itemEntity);
		}
	}

	/**
	 * Bodiless ghosts and bodyless players cannot be targeted by mobs.
	 */
	@SubscribeEvent
	public void onLivingChangeTarget(LivingChangeTargetEvent event) {
		LivingEntity target = event.getNewAboutToBeSetTarget();
		if (target == null || !(target instanceof Player player)) return;

		// Hell hounds may always target players
		if (event.getEntity() instanceof HellHoundEntity) return;
		// Hell hounds are exempt above, so they still target unseen players.
		boolean unseen = (GhostUtil.isGhost(player) && !GhostUtil.hasBody(player))
				|| (player instanceof ServerPlayer sp && BodylessHelper.isBodyless(sp));
		if (unseen) {
			event.setCanceled(true);
		}
	}

	/** Returns the online player possessing the given host, or null. */
	private static ServerPlayer findPossessorOf(LivingEntity host) {
		// On the client there is no possession data to scan, so the answer is always null there.
		if (host.level().isClientSide()) return null;
		for (ServerPlayer p : host.level().getServer().getPlayerList().getPlayers()) {
			if (io.github.gartetec.waywardcraft.possession.PossessionAPI.isPossessing(p)
					&& host.getUUID().equals(io.github.gartetec.waywardcraft.possession.PossessionAPI.get(p).getHostUuid())) return p;
		}
		return null;
	}

	/**
	 * Bodyless players and bodiless ghosts can't break blocks, except while possessing;
	 * ghosts can't break iron blocks and salt wards stop repelled players mining.
	 */
	@SubscribeEvent
	public void onBlockBreakBodyless(BlockEvent.BreakEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) return;
		// Possessing players skip every rule below, including the iron and salt limits.
		if (io.github.gartetec.waywardcraft.possession.PossessionAPI.isPossessing(player)) return;

		if (BodylessHelper.isBodyless(player) || (GhostUtil.isGhost(player) && !GhostUtil.hasBody(player))) {
			event.setCanceled(true);
			return;
		}

		// Ghosts cannot break blocks whose id contains "iron".
		String path = net.minecraft.core.registries.BuiltInRegistries.BLOCK
				.getKey(event.getState().getBlock()).getPath();
		if (GhostUtil.isGhost(player) && path.contains("iron")) {
			event.setCanceled(true);
			return;
		}

		// Salt-repelled players cannot mine across salt wards
		if (SaltWardUtil.isRepelled(player)
				&& SaltWardUtil.isMiningBlocked(player.level(), player.blockPosition(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	/** Bodyless players that aren't possessing cannot break blocks. */
	@SubscribeEvent
	public void onBreakSpeed(PlayerEvent.BreakSpeed event) {
		if (event.getEntity() instanceof ServerPlayer player && BodylessHelper.isBodyless(player)
				&& !io.github.gartetec.waywardcraft.possession.PossessionAPI.isPossessing(player)) {
			// Negative speed = will never finish breaking.
			event.setNewSpeed(-1000.0F);
		}
	}

	/**
	 * Salt barriers block salt-repelled players from placing blocks at the barrier position.
	 */
	@SubscribeEvent
	public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		if (SaltWardUtil.isRepelled(player) && SaltWardUtil.isPlacementBlocked(player.level(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	/** Bodyless players, ghosts picking up iron, and salt-repelled players picking up salt are refused. */
	@SubscribeEvent
	public void onItemPickupBodyless(ItemEntityPickupEvent.Pre event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) return;

		boolean repelled = SaltWardUtil.isRepelled(player);
		String itemPath = net.minecraft.core.registries.BuiltInRegistries.ITEM
				.getKey(event.getItemEntity().getItem().getItem()).getPath();
		// A plain substring test, so any item whose path contains "salt" counts.
		boolean saltItem = itemPath.contains("salt");
		if (BodylessHelper.isBodyless(player)
				|| (GhostUtil.isGhost(player) && GhostUtil.isIronItem(event.getItemEntity().getItem()))
				|| (repelled && saltItem)) {
			event.setCanPickup(net.neoforged.neoforge.common.util.TriState.FALSE);
			return;
		}
	}

	/** Iron items show a 'Contains Iron' tooltip. */
	@SubscribeEvent
	public void onItemTooltip(ItemTooltipEvent event) {
		if (GhostUtil.isIronItem(event.getItemStack())) {
			event.getToolTip().add(Component.literal("Contains Iron").withStyle(ChatFormatting.GRAY));
		}
		// Silver and iridium content tooltips
		for (io.github.gartetec.supernaturalcore.material.Material material
				: new io.github.gartetec.supernaturalcore.material.Material[] {
						io.github.gartetec.supernaturalcore.material.Material.SILVER,
						io.github.gartetec.supernaturalcore.material.Material.IRIDIUM}) {
			if (io.github.gartetec.supernaturalcore.material.MaterialAPI.contains(event.getItemStack(), material)) {
				event.getToolTip().add(Component.translatable(material.tooltipKey())
						.withStyle(ChatFormatting.GRAY));
			}
		}
		// Blessed items
		if (io.github.gartetec.waywardcraft.races.magic.PrayerAbility.isBlessed(event.getItemStack())) {
			event.getToolTip().add(Component.literal("Blessed").withStyle(ChatFormatting.YELLOW));
		}
	}

	/**
	 * Finishing use of a blessed item burns a demon.
	 */
	@SubscribeEvent
	public void onFinishUsingItem(LivingEntityUseItemEvent.Finish event) {
		// Server-side only
		if (event.getEntity().level().isClientSide()) return;
		if (event.getEntity() instanceof LivingEntity user && io.github.gartetec.waywardcraft.races.magic.PrayerAbility.isBlessed(event.getItem()) && isDemonLiving(user)) {
			user.hurt(user.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY), 4.0F);
		}
	}

	/**
	 * Blessed arrows burn the demon they hit; blessed thrown potions burn every demon nearby.
	 */
	@SubscribeEvent
	public void onProjectileImpact(ProjectileImpactEvent event) {
		AbstractArrow arrow = event.getProjectile() instanceof AbstractArrow projectileArrow ? projectileArrow : null;
		if (arrow != null
				&& io.github.gartetec.waywardcraft.races.magic.PrayerAbility.isBlessed(arrow.getPickupItemStackOrigin())
				&& event.getRayTraceResult() instanceof EntityHitResult hitResult
				&& hitResult.getEntity() instanceof LivingEntity hit && isDemonLiving(hit)) {
			hit.hurt(hit.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY), 4.0F);
		} else if (event.getProjectile() instanceof ThrownPotion potion
				&& io.github.gartetec.waywardcraft.races.magic.PrayerAbility.isBlessed(potion.getItem())
				&& potion.level() instanceof ServerLevel level) {
			List<LivingEntity> demons = level.getEntitiesOfClass(LivingEntity.class,
					potion.getBoundingBox().inflate(4.0), e -> isDemonLiving(e));
			for (LivingEntity demon : demons) {
				demon.hurt(demon.damageSources().source(io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes.HOLY), 4.0F);
			}
		}
	}

	private static boolean isDemonLiving(LivingEntity e) {
		SupernaturalRace race = RaceAPI.getRaceFrom(e).getRace()
				.map(SupernaturalRaceInstance::getRace).orElse(null);
		return RaceUtil.isDemonRace(race);
	}

	/** Ghosts cannot hold effects. */
	@SubscribeEvent
	public void onEffectApplicable(net.neoforged.neoforge.event.entity.living.MobEffectEvent.Applicable event) {
		if (event.getEntity() instanceof Player player && GhostUtil.isGhost(player)) {
			// Applies to every effect, helpful or harmful, and only to players.
			event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
		}
	}

	/** Damage routing for possessed hosts, ghosts, bodyless players and salt. Runs first, so a
	 *  redirected or refused blow never reaches BodyParts' wounding (HIGH). */
	@SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
	public void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Damage dealt to a possessed host is redirected to the possessor.
		if (event.getEntity() instanceof LivingEntity hostVictim) {
			// Host damage goes to the possessor and stops here, so no later rule applies to the
			// host. The possessor's own hurt call fires this handler again, with the possessor as
			// the victim.
			ServerPlayer possessor = findPossessorOf(hostVictim);
			if (possessor != null) {
				possessor.hurt(event.getSource(), event.getAmount());
				event.setCanceled(true);
				return;
			}
		}
		// Bodiless ghosts and bodyless players deal no damage to corporeal targets.
		if (event.getSource().getDirectEntity() instanceof Player attacker
				&& ((GhostUtil.isGhost(attacker) && !GhostUtil.hasBody(attacker))
				|| (attacker instanceof ServerPlayer sp && BodylessHelper.isBodyless(sp)
						&& !event.getSource().is(SupernaturalDamageTypes.ANGELIC_KEY))) // a bodyless angel's smite lands
				&& !GhostUtil.isNonCorporeal(event.getEntity())) {
			event.setCanceled(true);
			return;
		}
		// Iron or salt damage forces a possessing ghost out
		if (event.getEntity() instanceof ServerPlayer ghost
				&& GhostUtil.isGhost(ghost) && PossessionAPI.isPossessing(ghost)
				&& GhostUtil.isIronOrSalt(event.getSource())) {
			PossessionAPI.stopPossessing(ghost, false);
		}
		// A hit with salt in hand drives ghost and demon spirits out; the salt is used up.
		if (event.getSource().getDirectEntity() instanceof Player saltWielder
				&& saltWielder.getMainHandItem().is(io.github.gartetec.waywardcraft.registry.WaywardItems.SALT_ITEM.get())) {
			// A) struck a player body: eject ghost/demon occupants
			if (event.getEntity() instanceof ServerPlayer body) {
				// A ghost or demon wearing a body is struck as itself and driven out of it.
				boolean rider = PossessionAPI.isPossessing(body) && (GhostUtil.isGhost(body) || RaceUtil.isDemonRace(body));
				if (rider) PossessionAPI.stopPossessing(body, true);
				// Offline occupants are ignored, and the salt is used only when at least one ghost
				// or demon occupant (or such a rider) was found.
				boolean any = rider || Occupancy.occupants(body).stream()
						.map(id -> body.server.getPlayerList().getPlayer(id))
						.anyMatch(s -> s != null && (GhostUtil.isGhost(s) || RaceUtil.isDemonRace(s)));
				if (any) {
					Occupancy.ejectSpirits(body, s -> GhostUtil.isGhost(s) || RaceUtil.isDemonRace(s));
					// Creative players keep their salt.
					if (!saltWielder.getAbilities().instabuild) saltWielder.getMainHandItem().shrink(1);
				}
			} else {
				// B) struck a possessed host: end a ghost or demon possessor's possession
				ServerPlayer possessor = findPossessorOf(event.getEntity());
				if (possessor != null) {
					SupernaturalRace pRace = RaceAPI.getRaceFrom(possessor).getRace()
							.map(SupernaturalRaceInstance::getRace).orElse(null);
					if (GhostUtil.isGhost(possessor) || RaceUtil.isDemonRace(pRace)) {
						PossessionAPI.stopPossessing(possessor, true);
						if (!saltWielder.getAbilities().instabuild) saltWielder.getMainHandItem().shrink(1);
					}
				}
			}
		}

		// Iron, salt and fire cannot kill a ghost outside a free realm: it keeps at least 1 health.
		if (event.getEntity() instanceof LivingEntity victim && GhostUtil.isGhost(victim)
				&& !GhostUtil.isInFreeRealm(victim)) {
			if (GhostUtil.isIronOrSalt(event.getSource()) || event.getSource().is(DamageTypeTags.IS_FIRE)) {
				float hp = victim.getHealth();
				// Clamps the hit so the ghost is left with at least 1 health. Example: 5 health
				// and a 10 damage hit gives min(10, 4) = 4, leaving 1. At 0.5 health, hp - 1 is
				// negative, so the floor of 0 cancels the damage. The return skips every later
				// rule, including the bodyless cancel and the possession halving.
				event.setAmount(Math.max(0.0F, Math.min(event.getAmount(), hp - 1.0F)));
				return;
			}
		}

		// Bodyless players only take supernatural, fire, kill or invulnerability-bypassing damage.
		if (event.getEntity() instanceof ServerPlayer bodylessPlayer
				&& BodylessHelper.isBodyless(bodylessPlayer)
				&& !isGhostVulnerableDamage(event.getSource())
				&& !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
			event.setCanceled(true);
			return;
		}

		// A ghost or demon possessing a player body takes half damage from ordinary sources;
		// a fatal hit is cancelled and handled as the body dying under the spirit.
		if (event.getEntity() instanceof ServerPlayer inBody
				&& io.github.gartetec.waywardcraft.possession.PossessionAPI.isPossessing(inBody)) {
			SupernaturalRace inRace = RaceAPI.getRaceFrom(inBody).getRace()
					.map(SupernaturalRaceInstance::getRace).orElse(null);
			boolean ghostInBody = GhostUtil.isGhost(inBody);
			boolean demon = RaceUtil.isDemonRace(inRace);
			if ((ghostInBody || demon) && !isGhostVulnerableDamage(event.getSource())) {
				// The fatal test uses the full amount, before halving. Example: 12 damage against
				// 10 health counts as fatal here, even though half of it would be only 6. A guest
				// inside another body never takes this path and just takes the halved hit.
				if (event.getAmount() >= inBody.getHealth()
						&& !io.github.gartetec.waywardcraft.possession.Occupancy.isInsideAsGuest(inBody)) {
					event.setCanceled(true);
					PossessionAPI.bodyDiedUnder(inBody, event.getSource());
					return;
				}
				// Only non-fatal ordinary hits reach this line. Example: 8 damage becomes 4.
				// Supernatural, fire, kill and angelic or demonic damage skip the halving
				// entirely.
				event.setAmount(event.getAmount() * 0.5f);
			}
		}
		// A possessing bodyless race: a fatal ordinary hit is handled as the body dying under it.
		if (event.getEntity() instanceof ServerPlayer possessing
				&& PossessionAPI.isPossessing(possessing)) {
			SupernaturalRace race = RaceAPI.getRaceFrom(possessing).getRace()
					.map(SupernaturalRaceInstance::getRace).orElse(null);
			if (BodylessHelper.isBodylessRace(race) && !isGhostVulnerableDamage(event.getSource())) {
				if (event.getAmount() >= possessing.getHealth()
						&& !io.github.gartetec.waywardcraft.possession.Occupancy.isInsideAsGuest(possessing)) {
					event.setCanceled(true);
					PossessionAPI.bodyDiedUnder(possessing, event.getSource());
				}
			}
		}
	}

	/** Damage types that still reach incorporeal spirits. */
	private static boolean isGhostVulnerableDamage(DamageSource source) {
		return source.is(SupernaturalDamageTypes.TAG_SUPERNATURAL)
				|| source.is(DamageTypeTags.IS_FIRE)
				|| source.is(DamageTypes.GENERIC_KILL)
				|| source.is(SupernaturalDamageTypes.ANGELIC_KEY)
				|| source.is(SupernaturalDamageTypes.DEMONIC_KEY);
	}

	/**
	 * Bodiless ghosts can pick up only spiritbound items.
	 */
	@SubscribeEvent
	public void onItemPickup(ItemEntityPickupEvent.Pre event) {
		// A second handler on the same pickup event. Neither handler ever sets TRUE, so a refusal
		// from either one stands.
		Player player = event.getPlayer();
		if (GhostUtil.isGhost(player) && !GhostUtil.hasBody(player)) {
			ItemStack stack = event.getItemEntity().getItem();
			if (!WaywardEnchantments.isSpiritbound(stack, player.registryAccess())) {
				event.setCanPickup(net.neoforged.neoforge.common.util.TriState.FALSE);
			}
		}
	}

	/**
	 * Server-side periodic systems driven by the server ticker.
	 */
	@SubscribeEvent
	public void onServerTick(ServerTickEvent.Post event) {
		HauntedItemTracker.tick(event.getServer());
		BoundItemTracker.tick(event.getServer());
		io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.tick(event.getServer());
		enforceCursedContainers(event.getServer());
		upkeepHunger(event.getServer());
		upkeepBodyless(event.getServer());
		gateSkillTrees(event.getServer());
		// Punish salt-repelled players standing on salt blocks
		enforceSaltStanding(event.getServer());
		for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
			RaceUtil.syncDemonicSmite(p);
			// Demons take continuous holy damage while in heaven
			if (RaceUtil.isDemonRace(p) && HeavenHelper.isHeaven(p.level())) {
				// This is requested every tick. Vanilla hurt cooldown keeps equal repeated hits
				// from landing on every tick.
				p.hurt(p.damageSources().source(SupernaturalDamageTypes.HOLY), 5.0F);
			}
		}
	}

	private void gateSkillTrees(net.minecraft.server.MinecraftServer server) {
	}

	/** Salt wards can block teleports. */
	@SubscribeEvent
	public void onTeleport(net.neoforged.neoforge.event.entity.EntityTeleportEvent event) {
		if (event.getEntity() instanceof LivingEntity le
				&& SaltWardUtil.shouldBlockTeleport(le, BlockPos.containing(event.getTarget()))) {
			event.setCanceled(true);
			le.sendSystemMessage(Component.literal("Salt repels you — you cannot teleport."));
		}
	}

	/** Salt-repelled players standing on a salt block are knocked away and take holy damage. */
	private void enforceSaltStanding(net.minecraft.server.MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!SaltWardUtil.isRepelled(player)) continue;
			BlockPos below = player.blockPosition().below();
			if (!SaltWardUtil.isSaltBlock(player.level(), below)) continue;
			// Only counts the player as standing on the salt when their feet are no more than 0.05
			// above the block's top.
			if (!(player.getY() <= below.getY() + 1.05)) continue; // only when actually standing on it
			long now = player.level().getGameTime();
			long last = player.getPersistentData().getLong("waywardcraft:last_salt_damage");
			if (now - last < 100L) continue; // at most one burst every 5 seconds
			player.getPersistentData().putLong("waywardcraft:last_salt_damage", now);
			// Knock away from the block and deal holy damage
			double dx = player.getX() - (below.getX() + 0.5);
			double dz = player.getZ() - (below.getZ() + 0.5);
			// The 0.001 floor avoids dividing by zero at the exact block centre, where dx and dz
			// are 0 and the push is straight up.
			double len = Math.max(0.001, Math.sqrt(dx * dx + dz * dz));
			// Example: standing 0.3 east of the centre gives dx = 0.3 and len = 0.3, so the push
			// is (1.6, 0.6, 0).
			player.push(dx / len * 1.6, 0.6, dz / len * 1.6);
			// Forces the new velocity to be sent to the client, which would otherwise not apply a
			// server-side push.
			player.hurtMarked = true;
			player.hurt(player.damageSources().source(SupernaturalDamageTypes.HOLY), 10.0F);
		}
	}

	/** Bodyless players stay invisible and drop every item and armor stack that isn't spiritbound. */
	private void upkeepBodyless(net.minecraft.server.MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!BodylessHelper.isBodyless(player)) continue;
			// Re-applied every tick, so anything that clears invisibility is overridden on the
			// next tick.
			player.setInvisible(true);
			RegistryAccess lookup = player.registryAccess();
			for (int i = 0; i < player.getInventory().items.size(); i++) {
				ItemStack stack = player.getInventory().items.get(i);
				if (!stack.isEmpty() && !WaywardEnchantments.isSpiritbound(stack, lookup)) {
					// Each slot is emptied right after its stack is dropped, so the same stack is
					// never dropped twice.
					player.drop(stack, true, false);
					player.getInventory().setItem(i, ItemStack.EMPTY);
				}
			}
			for (int i = 0; i < player.getInventory().armor.size(); i++) {
				ItemStack stack = player.getInventory().armor.get(i);
				if (!stack.isEmpty() && !WaywardEnchantments.isSpiritbound(stack, lookup)) {
					player.drop(stack, true, false);
					player.getInventory().armor.set(i, ItemStack.EMPTY);
				}
			}
		}
	}

	/** Gained experience also funds the skill trees. */
	@SubscribeEvent
	public void onXpChange(PlayerXpEvent.XpChange event) {
		// Only gains fund the skill trees; spending or losing experience is ignored.
		if (event.getEntity() instanceof ServerPlayer player && event.getAmount() > 0) {
			io.github.gartetec.waywardcraft.skill.WaywardSkills.grantExperience(player, event.getAmount());
		}
	}

	/**
	 * Races that never need to eat: while possessing, their food state is frozen; otherwise
	 * their food level is held full.
	 */
	private void upkeepHunger(net.minecraft.server.MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			boolean noEat = RaceAPI.getRaceFrom(player).getRace()
					.map(r -> RaceUtil.neverNeedsToEat(r.getRace()))
					.orElse(false);
			if (!noEat) continue;
			// The first possessing tick snapshots food and saturation. Every later tick restores
			// that snapshot and clears exhaustion, so hunger neither drops nor rises.
			if (PossessionAPI.isPossessing(player)) {
				CompoundTag pd = player.getPersistentData();
				if (!pd.contains("waywardcraft:frozen_food")) {
					pd.putInt("waywardcraft:frozen_food", player.getFoodData().getFoodLevel());
					pd.putFloat("waywardcraft:frozen_sat", player.getFoodData().getSaturationLevel());
				}
				player.getFoodData().setFoodLevel(pd.getInt("waywardcraft:frozen_food"));
				player.getFoodData().setSaturation(pd.getFloat("waywardcraft:frozen_sat"));
				player.getFoodData().setExhaustion(0.0F);
			} else {
				// Outside possession, the snapshot is discarded and food is held at 20 with no
				// saturation.
				player.getPersistentData().remove("waywardcraft:frozen_food");
				player.getPersistentData().remove("waywardcraft:frozen_sat");
				player.getFoodData().setFoodLevel(20);
				player.getFoodData().setSaturation(0.0F);
			}
		}
	}

	/**
	 * Persistent-data keys that are per-life and must not survive death.
	 */
	public static final Set<String> PER_LIFE_KEYS = ConcurrentHashMap.newKeySet();

	/**
	 * Copies this mod's persistent data to the new player entity. Non-death clones copy every key;
	 * deaths skip per-life keys and a few temporary states.
	 */
	@SubscribeEvent
	public void onPersistentDataClone(PlayerEvent.Clone event) {
		// A non-death clone, such as returning from the End, keeps every mod key, including
		// per-life ones.
		if (!event.isWasDeath()) {
			CompoundTag from = event.getOriginal().getPersistentData();
			CompoundTag to = event.getEntity().getPersistentData();
			for (String key : from.getAllKeys()) {
				if (key.startsWith("waywardcraft:") && !to.contains(key)) to.put(key, from.get(key).copy());
			}
			return;
		}
		CompoundTag from = event.getOriginal().getPersistentData();
		CompoundTag to = event.getEntity().getPersistentData();
		for (String key : from.getAllKeys()) {
			if (!key.startsWith("waywardcraft:")) continue;
			if (to.contains(key)) continue; // Never overwrite a key the new life already set.
			if (PER_LIFE_KEYS.contains(key)) continue;
			// These three temporary states are dropped on death along with the per-life keys.
			if (key.equals("waywardcraft:scry_blind") || key.equals("waywardcraft:hijack_sleep")
					|| key.equals("waywardcraft:reveal_light")) continue;
			to.put(key, from.get(key).copy());
		}
	}

	/** Cooking all three herbs on a lit campfire for 5 s produces a scent-blocking mixture. */
	private static final int HERB_COOK_TICKS = 100;

	@SubscribeEvent
	public void onCampfireHerb(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		BlockState state = level.getBlockState(event.getPos());
		if (!state.is(Blocks.CAMPFIRE) && !state.is(Blocks.SOUL_CAMPFIRE)) return;
		if (!state.getValue(CampfireBlock.LIT)) return;
		ItemStack stack = event.getItemStack();
		String herb = stack.is(WaywardItems.SAFFRON.get()) ? "saffron"
				: stack.is(WaywardItems.SKUNK_CABBAGE.get()) ? "skunk_cabbage"
				: stack.is(WaywardItems.TRILLIUM.get()) ? "trillium" : null;
		if (herb == null) return;
		// a herb the campfire already holds is refused
		if (event.getLevel().getBlockEntity(event.getPos()) instanceof CampfireBlockEntity campfire) {
			// Cancelled before the checks, so vanilla campfire placement never runs for a herb,
			// even when the herb is refused.
			event.setCanceled(true);
			if (campfireHas(campfire, stack.getItem())) {
				player.displayClientMessage(Component.literal("The campfire already holds that herb."), true);
				event.setCancellationResult(InteractionResult.FAIL);
				return;
			}
			// The cook time is far longer than HERB_COOK_TICKS (10,000 ticks against 100), so the
			// herbs are still on the fire when the cook-off runs.
			if (!campfire.placeFood(player, stack, 10_000)) {
				player.displayClientMessage(Component.literal("No room on the fire."), true);
				event.setCancellationResult(InteractionResult.FAIL);
				return;
			}
			level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
					event.getPos().getX() + 0.5, event.getPos().getY() + 1.0, event.getPos().getZ() + 0.5,
					8, 0.2D, 0.2D, 0.2D, 0.01D);
			if (campfireHasAllHerbs(campfire)) {
				// arm the cook-off: after the timer the herbs turn into the mixture and the fire goes out
				HERB_FIRES.put(GlobalPos.of(level.dimension(), event.getPos().immutable()),
						level.getGameTime() + HERB_COOK_TICKS);
				player.displayClientMessage(Component.literal("The herbs begin to smoulder together."), true);
			} else {
				player.displayClientMessage(Component.literal("The herb crackles on the fire."), true);
			}
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/** Armed campfires keyed by position, mapped to the game time the cook-off completes. */
	private static final Map<GlobalPos, Long> HERB_FIRES = new HashMap<>();

	private static boolean isHerb(Item item) {
		return item == WaywardItems.SAFFRON.get() || item == WaywardItems.SKUNK_CABBAGE.get()
				|| item == WaywardItems.TRILLIUM.get();
	}

	private static boolean campfireHas(CampfireBlockEntity campfire, Item item) {
		for (ItemStack s : campfire.getItems()) if (s.is(item)) return true;
		return false;
	}

	private static boolean campfireHasAllHerbs(CampfireBlockEntity campfire) {
		return campfireHas(campfire, WaywardItems.SAFFRON.get())
				&& campfireHas(campfire, WaywardItems.SKUNK_CABBAGE.get())
				&& campfireHas(campfire, WaywardItems.TRILLIUM.get());
	}

	/** The smoulder timer: when the cook-off completes, the fire dies and the mixture pops out. */
	@SubscribeEvent
	public void onHerbFiresTick(ServerTickEvent.Post event) {
		// Checked every 10 server ticks, so a cook-off can finish up to 9 ticks after its due game
		// time. Example: armed at 1000, it is due at 1100.
		if (HERB_FIRES.isEmpty() || event.getServer().getTickCount() % 10 != 0) return;
		for (java.util.Iterator<Map.Entry<GlobalPos, Long>> it = HERB_FIRES.entrySet().iterator(); it.hasNext();) {
			Map.Entry<GlobalPos, Long> entry = it.next();
			ServerLevel level = event.getServer().getLevel(entry.getKey().dimension());
			BlockPos pos = entry.getKey().pos();
			// Unloaded or missing levels drop the entry rather than keeping the chunk in question
			// loaded.
			if (level == null || !level.isLoaded(pos)) { it.remove(); continue; }
			if (!(level.getBlockEntity(pos) instanceof CampfireBlockEntity campfire)
					|| !campfireHasAllHerbs(campfire)) { it.remove(); continue; } // cancelled / fire gone
			if (level.getGameTime() < entry.getValue()) continue;
			it.remove();
			net.minecraft.core.NonNullList<ItemStack> items = campfire.getItems();
			// Only the three herbs are removed; any other food on the fire keeps cooking.
			for (int i = 0; i < items.size(); i++) if (isHerb(items.get(i).getItem())) items.set(i, ItemStack.EMPTY);
			campfire.setChanged();
			BlockState state = level.getBlockState(pos);
			// Pushes the emptied slots to clients, since the items list was changed directly.
			level.sendBlockUpdated(pos, state, state, 3);
			ItemEntity out = new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5,
					new ItemStack(WaywardItems.SCENT_BLOCKING_MIXTURE.get()));
			out.setDeltaMovement(0.0D, 0.25D, 0.0D);
			level.addFreshEntity(out);
			// extinguish the fire
			if (state.hasProperty(CampfireBlock.LIT) && state.getValue(CampfireBlock.LIT)) {
				CampfireBlock.dowse(null, level, pos, state);
				// Flags 3 | 8 update neighbours, send the change to clients and force a re-render.
				level.setBlock(pos, state.setValue(CampfireBlock.LIT, false), 3 | 8);
			}
		}
	}

	/**
	 * Eating the grace item lets a monster player try a grace enhancement.
	 */
	@SubscribeEvent
	public void onMonsterEatsGrace(LivingEntityUseItemEvent.Finish event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!event.getItem().is(WaywardItems.GRACE_ITEM.get())) return;
		io.github.gartetec.waywardcraft.races.monster.MonsterSystem.tryGraceEnhance(player);
	}

	/**
	 * Breaking a block refreshes the salt-line barriers below it.
	 */
	@SubscribeEvent
	public void onBlockBreak(BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		io.github.gartetec.waywardcraft.block.SaltLineBlock.refreshBarriersBelow(level, event.getPos());
	}

	/** Flint and steel used on ghost remains burns them. */
	@SubscribeEvent
	public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!event.getItemStack().is(Items.FLINT_AND_STEEL)) return;
		if (!(player.level() instanceof ServerLevel level)) return;
		// Cancelled only when remains were burned, so flint and steel still lights fires
		// elsewhere.
		if (io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.burn(level, event.getPos())) {
			event.setCanceled(true);
			event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent
	public void onEntityMount(EntityMountEvent event) {
		if (!event.isMounting()) return;
		if (!(event.getEntityMounting() instanceof Player player)) return;
		// Ghosts cannot mount a horse wearing iron body armor.
		if (!GhostUtil.isGhost(player)) return;
		if (event.getEntityBeingMounted() instanceof net.minecraft.world.entity.animal.horse.AbstractHorse horse) {
			// Only the horse's body armour slot is checked.
			if (GhostUtil.isIronItem(horse.getItemBySlot(EquipmentSlot.BODY))) event.setCanceled(true);
		}
	}

	/** No ghost can enter the Nether. */
	@SubscribeEvent
	public void onTravelToDimension(EntityTravelToDimensionEvent event) {
		if (event.getEntity() instanceof Player player && GhostUtil.isGhost(player)) {
			// Only the Nether is blocked; ghosts can still travel to every other dimension.
			if (event.getDimension() == Level.NETHER) event.setCanceled(true);
		}
	}

	@SubscribeEvent
	public void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;

		// Re-assert the player's appearance after a dimension change.
		PossessionAPI.resyncAppearance(player, player);

		if (!HeavenHelper.isHeaven(player.level())) return;

		SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
				.map(SupernaturalRaceInstance::getRace)
				.orElse(null);
		// Humans entering heaven become free ghosts.
		if (RaceUtil.countsAsHuman(race)) {
			GhostConversion.convertToFreeGhost(player);
		}
	}

	// ── Cursed container suppression ─────────────────────────────────────────

	private void enforceCursedContainers(net.minecraft.server.MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// Only menus that are ChestMenu are scanned, and only while a player has one open.
			if (!(player.containerMenu instanceof ChestMenu chest)) continue;
			net.minecraft.world.Container container = chest.getContainer();
			RegistryAccess lookup = player.registryAccess();
			for (int i = 0; i < container.getContainerSize(); i++) {
				ItemStack stack = container.getItem(i);
				if (stack.isEmpty()) continue;
				// A haunted bound item in an open chest returns to its owner
				if (!GhostItemData.isBound(stack)) continue;
				if (!WaywardEnchantments.isHaunted(stack, lookup)) continue;
				ServerPlayer target = ownerOfBoundItem(stack, server);
				// When the owner is offline, or the item has no owner id, the viewer receives the
				// item.
				if (target == null) target = player; // owner offline: goes to the viewer instead
				if (target != null && target.getInventory().add(stack)) container.removeItem(i, stack.getCount());
			}
		}
	}

	/** Resolve the online player an item is identity-bound to, else null. */
	private static ServerPlayer ownerOfBoundItem(ItemStack stack,
			net.minecraft.server.MinecraftServer server) {
		UUID owner = GhostItemData.getGhostUuid(stack);
		return owner == null ? null : server.getPlayerList().getPlayer(owner);
	}
}
