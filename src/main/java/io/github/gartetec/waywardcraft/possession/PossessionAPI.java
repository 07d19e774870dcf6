package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.body.SoulItemTransfer;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.item.FirstBladeItem;
import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.network.PossessedHostSyncPayload;
import io.github.gartetec.waywardcraft.network.PossessionIdentitySyncPayload;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostBinding;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.PartialMaterializationAbility;
import io.github.gartetec.waywardcraft.races.magic.AntiDemonTattooAbility;
import io.github.gartetec.waywardcraft.races.monster.Fairies;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.spell.impl.ExorcismSpell;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The host-body handling: possess a living entity, leave it again, and what happens to host and
 * rider when the body dies.
 */
public final class PossessionAPI {
    private PossessionAPI() {}

    /** Where the rider's own items are stashed while it rides a player's body. */
    private static final String RIDER_STASH_KEY = "waywardcraft:rider_stash";

    /** The possessed mob's equipment, saved so it can be handed back when the mob is released. */
    private static final String HOST_GEAR_KEY = "waywardcraft:host_gear";

    /** Where the rider's own body-parts snapshot is kept while it wears someone else's body. */
    private static final String RIDER_BODY_KEY = "waywardcraft:rider_body";

    /** Persistent-data flag set while the rider shows its own face on the possessed body. */
    public static final String OWN_FACE_KEY = "waywardcraft:own_face";

    /** Typed accessor for the spirit's possession state. */
    public static PossessionData get(LivingEntity entity) {
        return new PossessionData(entity);
    }

    /** Is this spirit currently disembodied? */
    public static boolean isDisembodied(LivingEntity entity) {
        return get(entity).isDisembodied();
    }

    @Nullable
    public static LivingEntity getHost(LivingEntity possessor) {
        var host = get(possessor).getHostUuid();
        if (host == null) return null;
        // Looks only within 256 blocks of the possessor in its own level, so a farther host reads
        // as null. A mob host is discarded while ridden, so nothing is found for it.
        return possessor.level().getEntitiesOfClass(LivingEntity.class,
                possessor.getBoundingBox().inflate(256.0),
                e -> e.getUUID().equals(host)).stream().findFirst().orElse(null);
    }

    public static boolean isPossessing(LivingEntity possessor) {
        return get(possessor).getHostUuid() != null;
    }

    /**
     * The player currently riding {@code host}'s body, if any. For a player host this is its
     * controller; otherwise the online player whose host UUID matches and who is not in an Inner World.
     */
    @Nullable
    public static ServerPlayer getPossessorOf(LivingEntity host) {
        // Only the server can resolve a rider, so clients and hosts without a server always get
        // null.
        if (host == null || host.level().isClientSide() || host.getServer() == null) return null;
        if (host instanceof ServerPlayer victim) {
            return Occupancy.controllerOf(victim);
        }
        for (ServerPlayer p : host.getServer().getPlayerList().getPlayers()) {
            // A player can't count as riding itself.
            if (p == host) continue;
            // A rider whose spirit sits in an Inner World is not the one driving this body.
            if (host.getUUID().equals(get(p).getHostUuid()) && !get(p).isInInnerWorld()) {
                return p;
            }
        }
        return null;
    }

    /** The soul type shown for a race: "ghost", "demon", "angel", or null for any other race. */
    @Nullable
    public static String soulTypeFor(SupernaturalRace race) {
        if (RaceUtil.isGhostRace(race)) return "ghost";
        if (RaceUtil.isDemonRace(race)) return "demon";
        if (race == WaywardRaces.ANGEL.get() || race == WaywardRaces.RIT_ZIEN.get()
                || race == WaywardRaces.SERAPHIM.get() || race == WaywardRaces.ARCH_ANGEL.get()
                || race == WaywardRaces.GOD.get() || race == WaywardRaces.DARKNESS.get()
                || race == WaywardRaces.DEATH.get() || race == WaywardRaces.SPECIAL_CHILD.get()) {
            return "angel";
        }
        return null;
    }

    /**
     * Become disembodied: invisible. A demon or angel soul also gets flight.
     */
    public static void disembody(ServerPlayer player) {
        PossessionData data = get(player);
        if (data.isDisembodied()) return;
        data.setDisembodied(true);
        // Record which kind of soul the spirit is; anything unrecognised counts as a ghost.
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A null type still records "ghost" below, but the flight check uses the raw value, so an
        // unrecognised race gets no flight.
        String type = soulTypeFor(race);
        data.setSoulType(type == null ? "ghost" : type);
        player.setInvisible(true);
        if ("demon".equals(type) || "angel".equals(type)) {
            // A Demon or Angel soul drifts free: grant flight and start flying.
            PossessionSystem.applyFlight(player, true);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }
    }

    /** Return to the body: visible again, flight grant removed. Does nothing if already embodied. */
    public static void embody(ServerPlayer player) {
        PossessionData data = get(player);
        if (!data.isDisembodied()) return;
        data.setDisembodied(false);
        player.setInvisible(false);
        PossessionSystem.applyFlight(player, false);
        // Only creative mode keeps the ability to fly.
        player.getAbilities().mayfly = player.getAbilities().instabuild;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
    }

    /**
     * Start riding {@code host}. A player host has its body taken while its spirit is sent to its
     * Inner World; a mob host is removed from the world and held as shape + NBT on the rider.
     * Returns false when the host cannot be possessed.
     */
    public static boolean startPossessing(ServerPlayer player, LivingEntity host) {
        if (host == null) return false;
        // Fairies are never possessed.
        if (Fairies.isFairy(host)) {
            return false;
        }
        // A spirit already riding one host cannot take another.
        if (isPossessing(player) && !host.getUUID().equals(get(player).getHostUuid())) {
            return false;
        }
        // An exorcism can block the possession; its message is shown on the action bar.
        Component exorcised = ExorcismSpell.possessionBlock(player, host);
        if (exorcised != null) {
            player.displayClientMessage(exorcised, true);
            return false;
        }
        PossessionData data = get(player);
        // A demon cannot possess a host with the anti-demon tattoo — fail silently.
        SupernaturalRace ownRace = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A tattooed host refuses only demons; the failure is silent, with no action-bar message.
        if (AntiDemonTattooAbility.isTattooed(host) && RaceUtil.isDemonRace(ownRace)) {
            return false;
        }
        // Taking a body always embodies the rider and strips any soul flight first, whatever its
        // state was.
        data.setBodyUuid(player.getUUID());
        data.setDisembodied(false);
        PossessionSystem.applyFlight(player, false);
        player.getAbilities().mayfly = player.getAbilities().instabuild;
        player.getAbilities().flying = false;
        player.onUpdateAbilities();
        PartialMaterializationAbility.forceOff(player);

        if (host instanceof ServerPlayer victim) {
            boolean retaking = victim.getUUID().equals(data.getHostUuid());
            PossessionBorrow.begin(player, victim);

            data.setHostPlayer(true);
            data.setHostUuid(victim.getUUID());
            data.setInInnerWorld(false);
            // The rider's own items are stashed before the host's items arrive, so the two sets
            // never mix. Taking the same body again moves nothing.
            if (!retaking) {
                stashRidersOwn(player);
                transferInventory(victim, player, false);
            }
            // The rider takes over the host's body parts.
            takeBody(player, victim);
            // The host's spirit is sent to its Inner World.
            InnerWorldHelper.teleportToInnerWorld(victim);
            Occupancy.onControlTaken(player, victim);
            // The rider goes by the host's name and identity.
            String victimName = RaceChoice.knownAs(victim);
            // The spoof name and UUID in persistent data are what resyncAppearance later replays
            // to new viewers.
            player.setCustomName(Component.literal(victimName));
            player.getPersistentData().putString("waywardcraft:spoof_name", victimName);
            player.getPersistentData().putUUID("waywardcraft:spoof_uuid", victim.getUUID());
            syncIdentity(player, victimName, victim.getUUID());
            player.setInvisible(false);
        } else if (host instanceof Mob mob) {
            PossessionBorrow.begin(player, mob);
            data.setHostPlayer(false);
            data.setHostType(EntityType.getKey(mob.getType()).toString());

            // The mob's gear goes to the spirit; a copy is saved so it can be handed back on release.
            CompoundTag gear = new CompoundTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack worn = mob.getItemBySlot(slot);
                if (!worn.isEmpty()) {
                    // The copy is saved before the stack is moved to the rider, so it records the
                    // full worn stack.
                    gear.put(slot.getName(), worn.save(player.registryAccess()));
                    mob.setItemSlot(slot, ItemStack.EMPTY);
                    // Armour goes into an empty armour slot; everything else into the inventory,
                    // dropped if that is full.
                    if (slot.isArmor() && player.getItemBySlot(slot).isEmpty()) {
                        player.setItemSlot(slot, worn);
                    } else if (!player.getInventory().add(worn)) {
                        player.drop(worn, false);
                    }
                }
            }
            player.getPersistentData().put(HOST_GEAR_KEY, gear);

            takeBody(player, mob);
            // Capture the mob, then remove it from the world to be held as shape + NBT.
            CompoundTag nbt = new CompoundTag();
            // This save leaves out the entity id, so it is written back from the host type;
            // respawnHostFromNbt needs "id" to recreate the mob.
            mob.saveWithoutId(nbt);
            nbt.putString("id", data.getHostType());
            data.setHostNbt(nbt);
            // Capture position BEFORE discarding.
            double hx = mob.getX(), hy = mob.getY(), hz = mob.getZ();
            float hyaw = mob.getYRot(), hpitch = mob.getXRot();
            mob.discard();
            // The UUID stays readable after discard. It is also kept in the saved NBT, so the
            // respawned mob comes back under the same UUID.
            data.setHostUuid(mob.getUUID());
            MimicShapeService.applyEntityShape(player, ResourceLocation.parse(data.getHostType()), 0, nbt);
            // Keep the rider at the mob's exact spot.
            if (player.level() instanceof ServerLevel sl)
                player.teleportTo(sl, hx, hy, hz, hyaw, hpitch);
            player.setInvisible(false);
        } else {
            return false; // not a player and not a mob
        }
        // Tell the trackers of the worn body which kind of soul now rides it.
        String soulType = soulTypeFor(ownRace);
        // A race with no soul type is announced as "ghost", matching what disembody records.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PossessedHostSyncPayload(
                        host.getUUID(), soulType == null ? "ghost" : soulType),
                new CustomPacketPayload[0]);
        return true;
    }

    /**
     * Re-applies a mob host's shape to the rider. If the shape cannot be formed, the possession ends.
     */
    public static void restoreMobHost(ServerPlayer player) {
        PossessionData data = get(player);
        if (data.isHostPlayer() || data.getHostUuid() == null || data.getHostType() == null
                || data.getHostNbt() == null) {
            return;
        }
        ResourceLocation type = ResourceLocation.tryParse(data.getHostType());
        // A stored type that no longer parses ends the possession rather than leaving the rider
        // shapeless.
        if (type == null) {
            stopPossessing(player, false);
            return;
        }
        if (showsOwnFace(player)) {
            // The rider shows its own face; don't put the creature's shape back on.
            player.setInvisible(false);
            return;
        }
        if (MimicShapeService.applyEntityShape(player, type, 0, data.getHostNbt())) {
            player.setInvisible(false);
            // Sync the shape to trackers again a second later.
            MinecraftServer server = player.server;
            // 20 ticks is one second at the normal tick rate. The shape is read again then, so a
            // shape cleared in the meantime is not sent.
            server.tell(new TickTask(server.getTickCount() + 20, () -> {
                LivingEntity shape = MimicShapeService.currentShape(player);
                if (shape != null)
                    MimicShapeService.syncToTracking(player, shape, 0);
            }));
        } else {
            // Could not form the shape → end the possession.
            stopPossessing(player, false);
        }
    }

    /**
     * End the possession. A player host gets its body back; a mob host is respawned at the rider
     * with its gear. Afterwards the rider's disembodiment and ghost state are restored.
     */
    public static void stopPossessing(ServerPlayer player, boolean transfer) {
        PossessionData data = get(player);
        LivingEntity host = getHost(player);

        if (data.isHostPlayer()) {
            UUID victimId = data.getHostUuid();
            // The body is handed back here only if the rider is not in an Inner World.
            if (!data.isInInnerWorld()) {
                giveBodyBack(player, victimId);
            }
            Occupancy.onSpiritLeft(player, victimId);
        } else {
            // Drop the mob shape, hand the current body state to the released mob, then give the
            // rider its own body back.
            MimicShapeService.clearShape(player);
            // The snapshot is taken after the shape is dropped and before the rider's own body
            // returns. The released mob carries the borrowed body's state, e.g. parts lost while
            // ridden. Swapping these steps would hand it the rider's own body.
            CompoundTag bodyNow = BodyParts.snapshot(player);
            LivingEntity released = respawnHostFromNbt(player);
            if (released != null) BodyParts.restore(released, bodyNow);
            giveOwnBodyBack(player);
        }
        // The body is no longer ridden: clients forget the soul they were told was in it.
        if (data.getHostUuid() != null) PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PossessedHostSyncPayload(data.getHostUuid(), ""), new CustomPacketPayload[0]);
        data.setHostUuid(null);
        data.setHostType(null);
        data.setHostNbt(null);
        data.setHostPlayer(false);
        player.getPersistentData().remove(OWN_FACE_KEY);
        PossessionBorrow.end(player);

        // A bodyless race goes back to being disembodied.
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A bodyless race is always put back to disembodied; any other race keeps whatever flag it
        // already had.
        boolean bodyless = BodylessHelper.isBodylessRace(race);
        if (bodyless) {
            data.setDisembodied(true);
            player.setInvisible(true);
        } else {
            player.setInvisible(data.isDisembodied());
        }
        if (RaceUtil.isGhostRace(race)) {
            // A ghost leaves dematerialised, with its iron lock cleared and partial
            // materialisation off.
            GhostUtil.getGhostInstance(player).ifPresent(g -> {
                GhostData.setMaterialized(g, player, false);
                GhostData.setIronLockTicks(g, 0);
            });
            PartialMaterializationAbility.forceOff(player);
            GhostBinding.forceToCenter(player);
        }
    }

    /**
     * Give a possessed player's body back: health, inventory and body parts go to the victim, who is
     * brought out of its Inner World to the controller's position. If the victim is offline, its return
     * is queued instead. The controller gets its own items, body and name back.
     */
    public static void giveBodyBack(ServerPlayer controller, UUID victimId) {
        ServerPlayer victim = controller.server.getPlayerList().getPlayer(victimId);
        if (victim != null) {
            // The victim gets the body's current health, so damage taken while ridden carries
            // over.
            victim.setHealth(controller.getHealth());
            transferInventory(controller, victim, true);
            BodyParts.restore(victim, BodyParts.snapshot(controller));
            // Only a victim still in an Inner World is brought out; one already back elsewhere
            // stays where it is.
            if (InnerWorldHelper.isInnerWorld(victim.level())) {
                get(victim).setInInnerWorld(false);
                victim.teleportTo(controller.serverLevel(), controller.getX(), controller.getY(), controller.getZ(),
                        victim.getYRot(), victim.getXRot());
            }
        } else {
            // An offline victim's return is queued with death set to false; bodyDiedUnder and
            // bodyDied queue it with true.
            OfflinePlayerData.setReturn(controller, victimId, controller.level().dimension(), controller.getX(),
                    controller.getY(), controller.getZ(), false);
        }
        // The rider's stash comes back after the host's items have gone, so the two don't mix in
        // the rider's inventory.
        returnRidersOwn(controller);
        giveOwnBodyBack(controller);
        PossessionBorrow.end(controller);
        controller.setCustomName(null);
        controller.getPersistentData().remove("waywardcraft:spoof_name");
        controller.getPersistentData().remove("waywardcraft:spoof_uuid");
        controller.getPersistentData().remove(OWN_FACE_KEY);
        syncIdentity(controller, null, null);
        RaceChoice.applyName(controller);
    }

    /**
     * Stash a riding player's own items on their account, merged onto anything already stashed there.
     */
    private static void stashRidersOwn(ServerPlayer rider) {
        ListTag stash = SoulItemTransfer.stash(rider);
        // Type 10 is the compound tag type; a missing key gives an empty list, so a first stash
        // starts fresh.
        ListTag earlier = rider.getPersistentData().getList(RIDER_STASH_KEY, 10);
        earlier.addAll(stash);
        // Nothing is written when both lists are empty, so returnRidersOwn's contains check stays
        // false.
        if (!earlier.isEmpty()) {
            rider.getPersistentData().put(RIDER_STASH_KEY, earlier);
        }
    }

    /**
     * Return the rider's own items stashed by {@link #stashRidersOwn}.
     */
    public static void returnRidersOwn(ServerPlayer rider) {
        if (!rider.getPersistentData().contains(RIDER_STASH_KEY)) return;
        ListTag stash = rider.getPersistentData().getList(RIDER_STASH_KEY, 10);
        // The key is removed before restoring, so the same stash is never handed back twice.
        rider.getPersistentData().remove(RIDER_STASH_KEY);
        SoulItemTransfer.restore(stash, rider);
    }

    /**
     * Does this damage reach the rider itself rather than just the body it wears?
     */
    public static boolean killsTheRider(ServerPlayer rider, DamageSource source) {
        return source.is(DamageTypes.GENERIC_KILL)
                || source.is(SupernaturalDamageTypes.TAG_ANGEL)
                || source.is(SupernaturalDamageTypes.HOLY_FIRE)
                || source.is(FirstBladeItem.DAMAGE)
                // The angelic key only kills a demon rider.
                || (source.is(SupernaturalDamageTypes.ANGELIC_KEY)
                        && RaceUtil.isDemonRace(rider));
    }

    /**
     * The body a rider wore died. The possession ends, the host dies (a player host once it has
     * landed, or on its next return if offline), and the rider is thrown clear, healed and freed of
     * harmful effects.
     */
    public static void bodyDiedUnder(ServerPlayer rider, DamageSource source) {
        PossessionData data = get(rider);
        UUID hostId = data.getHostUuid();
        boolean playerBody = data.isHostPlayer();
        ServerLevel level = rider.serverLevel();
        // The death spot is read before the possession is unwound, since unwinding can move
        // players.
        double x = rider.getX(), y = rider.getY(), z = rider.getZ();

        // Health is lifted above zero first so the rider is alive while the possession unwinds;
        // full health is given at the end.
        rider.setHealth(1.0F);
        stopPossessing(rider, true);
        if (playerBody) {
            ServerPlayer victim = rider.server.getPlayerList().getPlayer(hostId);
            if (victim != null) {
                victim.sendSystemMessage(Component.literal(
                        "Your body died while something else wore it.").withStyle(ChatFormatting.DARK_RED));
                killWhenLanded(victim);
            } else {
                // Host offline: the death is applied on its return.
                OfflinePlayerData.setReturn(rider, hostId, level.dimension(), x, y, z, true);
            }
        } else if (level.getEntity(hostId) instanceof LivingEntity body && body.isAlive()) {
            // The released mob dies with the same damage.
            body.hurt(source, Float.MAX_VALUE);
            // Maximum damage can still fail to kill a mob that ignores this source, so it is
            // killed outright.
            if (body.isAlive()) {
                body.kill();
            }
        }

        rider.clearFire();
        rider.fallDistance = 0.0F;
        // The effects are copied first because removing effects while iterating the live
        // collection would change it.
        for (var mobEffect : List.copyOf(rider.getActiveEffects()))
            if (mobEffect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL)
                rider.removeEffect(mobEffect.getEffect());
        // A rider below the world is set down on the surface above.
        if (rider.getY() < rider.level().getMinBuildHeight())
            landAbove(rider);
        rider.setHealth(rider.getMaxHealth());
        rider.displayClientMessage(Component.literal("The body dies around you, and you are thrown clear.")
                .withStyle(ChatFormatting.DARK_PURPLE), false);
        WaywardDebug.log(WaywardDebug.POSSESSION, "{}'s body ({}) died to {}; the rider was thrown clear",
                rider.getName().getString(), hostId, source.getMsgId());
    }

    private static void landAbove(ServerPlayer rider) {
        ServerLevel level = rider.serverLevel();
        BlockPos landing = SafeLanding.top(level, rider.getBlockX(), rider.getBlockZ());
        rider.teleportTo(level, landing.getX() + 0.5, landing.getY(), landing.getZ() + 0.5,
                rider.getYRot(), rider.getXRot());
    }

    /**
     * Kill {@code victim} two ticks from now, so a teleport has finished first.
     */
    public static void killWhenLanded(ServerPlayer victim) {
        MinecraftServer server = victim.server;
        server.tell(new TickTask(server.getTickCount() + 2, () -> {
            // A victim already dead or gone by then is left alone.
            if (!victim.isAlive() || victim.hasDisconnected()) return;
            // Clears a dimension-change flag still set by the teleport before the damage is
            // applied.
            if (victim.isChangingDimension())
                victim.hasChangedDimension();
            victim.hurt(victim.damageSources().genericKill(), Float.MAX_VALUE);
        }));
    }

    /**
     * The possessed player body a driver wore died. The driver's possession state and identity are
     * cleared; the owner is brought back to where the body died and killed once it has landed, or
     * its death is queued if it is offline.
     */
    public static void bodyDied(ServerPlayer driver, DamageSource source) {
        PossessionData data = get(driver);
        UUID victimId = data.getHostUuid();
        // Only a possessed player's body is handled here; a rider in an Inner World is not the one
        // driving it.
        if (!data.isHostPlayer() || victimId == null) return;
        if (data.isInInnerWorld()) return;

        ServerLevel level = driver.serverLevel();
        double x = driver.getX(), y = driver.getY(), z = driver.getZ();

        ServerPlayer owner = driver.server.getPlayerList().getPlayer(victimId);
        if (owner != null) {
            // An offline owner gets no items here.
            transferInventory(driver, owner, true);
        }
        returnRidersOwn(driver);
        PossessionBorrow.end(driver);
        driver.setCustomName(null);
        driver.getPersistentData().remove("waywardcraft:spoof_name");
        driver.getPersistentData().remove("waywardcraft:spoof_uuid");
        syncIdentity(driver, null, null);
        RaceChoice.applyName(driver);
        data.setHostUuid(null);
        data.setHostPlayer(false);
        data.setInInnerWorld(false);

        ServerPlayer victim = driver.server.getPlayerList().getPlayer(victimId);
        if (victim == null) {
            // Owner offline: the death is applied on its return.
            OfflinePlayerData.setReturn(driver, victimId, level.dimension(), x, y, z, true);
            return;
        }
        // This driver is dropped from the victim's occupancy before any remaining riders are
        // ejected.
        Occupancy.forgetDriver(victim, driver.getUUID());
        get(victim).setInInnerWorld(false);
        victim.teleportTo(level, x, y, z, victim.getYRot(), victim.getXRot());
        Occupancy.ejectAll(victim);
        victim.sendSystemMessage(Component.literal("Your body died while something else wore it.")
                .withStyle(ChatFormatting.DARK_RED));
        killWhenLanded(victim);
    }

    /**
     * Send {@code viewer} the disguise {@code tracked} currently wears: a spoofed name (from possession,
     * else from shapeshifting) and any mimic shape.
     */
    public static void resyncAppearance(ServerPlayer tracked, ServerPlayer viewer) {
        CompoundTag pd = tracked.getPersistentData();
        // A missing key reads as empty. A possession spoof takes precedence, and the shapeshift
        // name is used only when no possession name is set.
        String name = pd.getString("waywardcraft:spoof_name");
        UUID uuid = pd.hasUUID("waywardcraft:spoof_uuid") ? pd.getUUID("waywardcraft:spoof_uuid") : null;
        if (name.isEmpty()) {
            name = pd.getString("waywardcraft:shift_name");
            uuid = pd.hasUUID("waywardcraft:shift_uuid") ? pd.getUUID("waywardcraft:shift_uuid") : null;
        }
        if (!name.isEmpty()) {
            PacketDistributor.sendToPlayer(viewer,
                    new PossessionIdentitySyncPayload(tracked.getUUID(), name,
                            uuid == null ? Optional.empty() : Optional.of(uuid)),
                    new CustomPacketPayload[0]);
        }
        LivingEntity shape = MimicShapeService.currentShape(tracked);
        if (shape != null && tracked instanceof MimicShapeAccess access) {
            MimicShapeService.syncToTracking(tracked, shape, access.waywardcraft$getMimicShapeVariant());
        }
    }

    /**
     * Respawn the stored mob host at the rider's feet and hand its gear back.
     */
    @Nullable
    private static LivingEntity respawnHostFromNbt(ServerPlayer player) {
        PossessionData data = get(player);
        CompoundTag nbt = data.getHostNbt();
        if (nbt == null || !nbt.contains("id")) return null;
        ServerLevel level = player.serverLevel();
        // A one-element array lets the lambda hand the created entity out.
        LivingEntity[] host = new LivingEntity[1];
        EntityType.create(nbt, level).ifPresent(entity -> {
            // The mob is placed at the rider's feet, overriding the position stored in its NBT.
            entity.setPos(player.getX(), player.getY(), player.getZ());
            level.addFreshEntity(entity);
            if (entity instanceof LivingEntity living) {
                giveGearBack(player, living);
                host[0] = living;
            }
        });
        // The gear record is dropped whether or not the mob could be recreated.
        player.getPersistentData().remove(HOST_GEAR_KEY);
        return host[0];
    }

    /**
     * Give the rider the body parts of {@code body}, saving the rider's own first. A player body is
     * left with none.
     */
    private static void takeBody(ServerPlayer rider, LivingEntity body) {
        // Only the first snapshot is kept, so taking the same host again never saves a borrowed
        // body as the rider's own.
        if (!rider.getPersistentData().contains(RIDER_BODY_KEY)) {
            rider.getPersistentData().put(RIDER_BODY_KEY, BodyParts.snapshot(rider));
        }
        BodyParts.restore(rider, BodyParts.snapshot(body));
        if (body instanceof ServerPlayer owner) {
            // An empty tag leaves a player owner with no body parts until giveBodyBack restores
            // them.
            BodyParts.restore(owner, new CompoundTag());
        }
    }

    /** Restore the rider's own body parts saved by {@link #takeBody}. */
    private static void giveOwnBodyBack(ServerPlayer rider) {
        if (!rider.getPersistentData().contains(RIDER_BODY_KEY)) return;
        CompoundTag own = rider.getPersistentData().getCompound(RIDER_BODY_KEY);
        rider.getPersistentData().remove(RIDER_BODY_KEY);
        BodyParts.restore(rider, own);
    }

    /**
     * Hand the mob's saved gear back, taken from the rider's matching worn slot or else from its inventory.
     */
    private static void giveGearBack(ServerPlayer player, LivingEntity host) {
        CompoundTag gear = player.getPersistentData().getCompound(HOST_GEAR_KEY);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Slots that were empty when the mob was possessed were never saved and are skipped.
            if (!gear.contains(slot.getName())) continue;
            ItemStack wanted = ItemStack.parseOptional(player.registryAccess(), gear.getCompound(slot.getName()));
            if (wanted.isEmpty()) continue;
            ItemStack found = ItemStack.EMPTY;
            ItemStack worn = player.getItemBySlot(slot);
            // A matching worn item is given back whole, whatever its count now.
            if (ItemStack.isSameItemSameComponents(worn, wanted)) {
                found = worn.copy();
                player.setItemSlot(slot, ItemStack.EMPTY);
            } else {
                Inventory inv = player.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    ItemStack s = inv.getItem(i);
                    if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, wanted)) {
                        // Takes at most the saved count from the first matching stack. E.g. 16
                        // arrows saved and a stack of 64 gives 16 and leaves 48; a stack of 5
                        // gives only 5.
                        found = s.split(Math.min(s.getCount(), wanted.getCount()));
                        break;
                    }
                }
            }
            // Gear the rider no longer holds is simply not returned.
            if (!found.isEmpty()) {
                host.setItemSlot(slot, found);
            }
        }
    }

    private static void transferInventory(ServerPlayer from, ServerPlayer to, boolean giveBack) {
        SoulItemTransfer.transferBetweenPlayers(from, to);
    }

    /** End every possession of {@code victim}. */
    public static void curePossession(LivingEntity victim) {
        if (victim instanceof ServerPlayer body) {
            Occupancy.ejectAll(body);
            return;
        }
        Level level = victim.level();
        // Only riders in the victim's level are found.
        for (Player p : level.players()) {
            if (p != victim && p instanceof ServerPlayer sp) {
                PossessionData d = get(sp);
                if (victim.getUUID().equals(d.getHostUuid())) {
                    stopPossessing(sp, true);
                }
            }
        }
    }

    public static boolean showsOwnFace(ServerPlayer rider) {
        return rider.getPersistentData().getBoolean(OWN_FACE_KEY);
    }

    /**
     * Switch between showing the rider's own face and the host's. Returns false when the rider has
     * no host or the host's shape cannot be applied.
     */
    public static boolean setOwnFace(ServerPlayer rider, boolean own) {
        PossessionData data = get(rider);
        if (data.getHostUuid() == null) return false;
        CompoundTag pd = rider.getPersistentData();
        if (data.isHostPlayer()) {
            // The spoof name is kept while the rider shows its own face; only the borrowed UUID is
            // dropped.
            if (own) {
                pd.remove("waywardcraft:spoof_uuid");
            } else {
                pd.putUUID("waywardcraft:spoof_uuid", data.getHostUuid());
            }
            syncIdentity(rider, pd.getString("waywardcraft:spoof_name"), own ? null : data.getHostUuid());
        } else if (own) {
            MimicShapeService.clearShape(rider);
        } else {
            ResourceLocation type = data.getHostType() == null ? null : ResourceLocation.tryParse(data.getHostType());
            if (type == null || data.getHostNbt() == null
                    || !MimicShapeService.applyEntityShape(rider, type, 0, data.getHostNbt())) {
                // On failure the own-face flag is left as it was.
                return false;
            }
        }
        if (own) {
            pd.putBoolean(OWN_FACE_KEY, true);
        } else {
            pd.remove(OWN_FACE_KEY);
        }
        return true;
    }

    private static void syncIdentity(ServerPlayer player, @Nullable String spoofName, @Nullable UUID spoofUuid) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new PossessionIdentitySyncPayload(player.getUUID(), spoofName == null ? "" : spoofName,
                        spoofUuid == null ? Optional.empty() : Optional.of(spoofUuid)),
                new CustomPacketPayload[0]);
    }
}
