package io.github.gartetec.waywardcraft.body;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a player out of and back into a {@link BodyEntity}, and handles what
 * happens when that body dies.
 */
public final class BodyAPI {

    public static final String BODY_KEY = "waywardcraft:body_uuid";
    public static final String BODY_DIM_KEY = "waywardcraft:body_dim";

    private BodyAPI() {
    }

    /**
     * True if this player has a flesh body: ghosts have none, and bodyless races
     * only count while they wear a host.
     */
    public static boolean hasFleshBody(ServerPlayer player) {
        // A player with no race instance gives a null race here, and the two checks below are then
        // made with that null.
        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (RaceUtil.isGhostRace(race)) {
            return false;
        }
        // Ghosts never count. Bodyless races count only while PossessionAPI reports a host. Every
        // other race always counts.
        return !BodylessHelper.isBodylessRace(race) || PossessionAPI.getHost(player) != null;
    }

    /**
     * Leaves the player's body behind as a BodyEntity, reusing one they already have.
     * Returns null if the player has no flesh body.
     */
    public static BodyEntity leaveBody(ServerPlayer player, BodyEntity.Posture posture, String kind) {
        if (!hasFleshBody(player)) {
            return null;
        }
        ServerLevel level = player.serverLevel();
        // Reuse a body the player already has rather than spawning another.
        BodyEntity existing = findBody(player);
        // findBody only follows the UUID in the player's persistent data. The registry entry is a
        // second chance when that key is missing or the body isn't loaded.
        if (existing == null) {
            // Fall back to the registry's record of this player's body.
            java.util.UUID known = BodyRegistry.get(player.server).bodyOf(player.getUUID());
            if (known != null) {
                existing = BodySystem.findLive(player.server, known);
            }
        }
        // A reused body keeps its own session, stash, gear and health. Only the player's link keys
        // are re-pointed, to its UUID and its current dimension.
        if (existing != null) {
            player.getPersistentData().putUUID(BODY_KEY, existing.getUUID());
            player.getPersistentData().putString(BODY_DIM_KEY, existing.level().dimension().location().toString());
            WaywardDebug.log(WaywardDebug.BODY, "{} already has a body ({}); reusing it",
                    player.getName().getString(), existing.getUUID());
            return existing;
        }
        BodyEntity body = new BodyEntity(WaywardEntities.BODY.get(), level);
        body.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        body.setOwner(player.getUUID(), player.getGameProfile().getName(),
                BodyEntity.isSlimProfile(player.getGameProfile()));
        body.setPosture(posture);
        body.setKind(kind);
        // The body takes the player's current health.
        body.setHealth(Math.min(body.getMaxHealth(), Math.max(1f, player.getHealth())));
        // Restore the vessels, injuries and integrity carried from the player's last body.
        net.minecraft.nbt.CompoundTag bodyData = player.getPersistentData().getCompound(BODY_DATA);
        // Entries of any other type are skipped.
        for (net.minecraft.nbt.Tag t : bodyData.getList("Vessels", net.minecraft.nbt.Tag.TAG_STRING)) {
            body.addVessel(t.getAsString());
        }
        body.getInjuries().merge(bodyData.getCompound("Injuries"));
        // Without a stored value the body keeps its default of 100. setIntegrity clamps the stored
        // value to 0..100.
        if (bodyData.contains("Integrity")) {
            body.setIntegrity(bodyData.getFloat("Integrity"));
        }
        // Copy every equipment slot before soul-tied items are stashed.
        net.minecraft.world.entity.EquipmentSlot[] slots = net.minecraft.world.entity.EquipmentSlot.values();
        net.minecraft.world.item.ItemStack[] worn = new net.minecraft.world.item.ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            worn[i] = player.getItemBySlot(slots[i]).copy();
        }
        // Soul-tied items are stashed on the body and restored on return.
        body.setStash(SoulItemTransfer.stash(player));
        // Copy the appearance, then put the copied gear on the body.
        body.copyAppearanceFrom(player);
        // This must run after copyAppearanceFrom, which copies the player's slots as they are
        // after stashing. These pre-stash copies then overwrite them.
        for (int i = 0; i < slots.length; i++) {
            body.setItemSlot(slots[i], worn[i]);
        }
        // Each departure gets a fresh session id.
        body.setSessionId(BodyRegistry.get(player.server).newSession(player.getUUID()));
        level.addFreshEntity(body);
        // Move the player's limb state onto the body, then clear it from the player.
        BodyParts.restore(body, BodyParts.snapshot(player));
        BodyParts.restore(player, new net.minecraft.nbt.CompoundTag());
        player.getPersistentData().putUUID(BODY_KEY, body.getUUID());
        player.getPersistentData().putString(BODY_DIM_KEY, level.dimension().location().toString());
        WaywardDebug.log(WaywardDebug.BODY, "{} left a {} body ({}) at {}",
                player.getName().getString(), kind, posture, body.blockPosition());
        return body;
    }

    @Nullable
    public static BodyEntity findBody(ServerPlayer player) {
        // Only the key is checked. BODY_DIM_KEY is not used; every level is searched instead.
        if (!player.getPersistentData().hasUUID(BODY_KEY)) {
            return null;
        }
        java.util.UUID id = player.getPersistentData().getUUID(BODY_KEY);
        net.minecraft.server.MinecraftServer server = player.server;
        // Only loaded entities are found, so an unloaded or removed body gives null even while
        // hasBody is true.
        for (ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity e = level.getEntity(id);
            if (e instanceof BodyEntity body) {
                return body;
            }
        }
        return null;
    }

    public static boolean hasBody(ServerPlayer player) {
        // True on the key alone, whether or not the body entity still exists.
        return player.getPersistentData().hasUUID(BODY_KEY);
    }

    /** Returns the player to their body, releasing the body entity. */
    public static boolean returnToBody(ServerPlayer player) {
        BodyEntity body = findBody(player);
        // With no body to return to, the stale link keys are dropped so hasBody turns false.
        if (body == null) {
            clear(player);
            return false;
        }
        ServerLevel level = (ServerLevel) body.level();
        player.teleportTo(level, body.getX(), body.getY(), body.getZ(), body.getYRot(), body.getXRot());
        // Clamped to at least 1, for example a body at 0.4 health returns the player at 1.
        player.setHealth(Math.max(1f, Math.min(player.getMaxHealth(), body.getHealth())));
        // Move the body's limb state back onto the player.
        BodyParts.restore(player, BodyParts.snapshot(body));
        // Keep the body's vessels, injuries and integrity on the player.
        storeBodyData(player, body);
        // Return the stashed items, then remove the body.
        SoulItemTransfer.restore(body.takeStash(), player);
        // This unlinks only if the registry still points at this exact body.
        BodyRegistry.get(player.server).unregister(player.getUUID(), body.getUUID());
        body.discard();
        clear(player);
        WaywardDebug.log(WaywardDebug.BODY, "{} returned to their body", player.getName().getString());
        return true;
    }

    /** Saves the body's vessels, injuries and integrity onto the player for later bodies. */
    public static void storeBodyData(ServerPlayer player, BodyEntity body) {
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag v = new net.minecraft.nbt.ListTag();
        for (String s : body.getVessels()) {
            v.add(net.minecraft.nbt.StringTag.valueOf(s));
        }
        data.put("Vessels", v);
        data.put("Injuries", body.getInjuries().copy());
        data.putFloat("Integrity", body.getIntegrity());
        // Replaces the whole compound, so a body without injuries or vessels clears what was
        // stored before.
        player.getPersistentData().put(BODY_DATA, data);
    }

    private static final String BODY_DATA = "waywardcraft:body_data";

    /**
     * This removes only the link keys. Stored body data and the registry entry are left alone.
     */
    public static void clear(ServerPlayer player) {
        player.getPersistentData().remove(BODY_KEY);
        player.getPersistentData().remove(BODY_DIM_KEY);
    }

    /**
     * Called when a {@link BodyEntity} dies. A ghost owner just loses the body;
     * otherwise remains are placed and an online owner either dies or, for an
     * astral body, becomes a ghost.
     */
    public static void onBodyDied(BodyEntity body, DamageSource source) {
        java.util.UUID owner = body.getOwnerUuid();
        // Bodies with no owner, or with no server behind their level, die without any follow-up.
        if (owner == null || body.level().getServer() == null) {
            return;
        }
        ServerLevel level = (ServerLevel) body.level();
        // A ghost's body leaves no remains: drop the stash and unlink the body.
        ServerPlayer ghostOwner = level.getServer().getPlayerList().getPlayer(owner);
        // Only an online ghost owner skips remains. An offline owner always takes the remains path
        // below, whatever their race.
        if (ghostOwner != null && io.github.gartetec.waywardcraft.races.ghost.GhostUtil.isGhost(ghostOwner)) {
            SoulItemTransfer.drop(body.takeStash(), level, body.position());
            BodyRegistry.get(level.getServer()).unregister(owner, body.getUUID());
            clear(ghostOwner);
            return;
        }

        // Place remains at the death site under a new death id and drop the stash there.
        String deathId = java.util.UUID.randomUUID().toString();
        io.github.gartetec.waywardcraft.races.ghost.RemainsHelper.placeFor(owner,
                body.getGameProfile(), level, body.blockPosition(), deathId,
                io.github.gartetec.waywardcraft.races.ghost.RemainsBody.of(io.github.gartetec.waywardcraft.combat.LimbSource.ofProfile(body.getGameProfile(), java.util.Optional.empty()), BodyParts.peek(body), false));
        SoulItemTransfer.drop(body.takeStash(), level, body.position());
        BodyRegistry.get(level.getServer()).unregister(owner, body.getUUID());
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        // The remains, stash drop and unlink have already happened. An offline owner's link keys
        // stay, and findBody will find no body for them.
        if (player == null) {
            return; // owner is offline
        }
        // Record which remains belong to this death.
        player.getPersistentData().putString("waywardcraft:death_id", deathId);
        clear(player);
        String kind = body.getKind();
        WaywardDebug.log(WaywardDebug.BODY, "{}'s {} body died to {}",
                player.getName().getString(), kind, source.getMsgId());
        if (BodyEntity.KIND_ASTRAL.equals(kind)) {
            // Astral projection: end it, send the player to the body and make them a ghost.
            io.github.gartetec.waywardcraft.spell.AstralProjection.endProjection(player, false);
            player.teleportTo(level, body.getX(), body.getY(), body.getZ(), player.getYRot(), player.getXRot());
            player.sendSystemMessage(net.minecraft.network.chat.Component
                    .literal("Your body is dead. There is nothing to return to.")
                    .withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            // The conversion runs only if the player is not already a ghost.
            if (!io.github.gartetec.waywardcraft.races.ghost.GhostUtil.isGhost(player)) {
                GhostConversion.convertToGhost(player);
            }
        } else {
            player.teleportTo(level, body.getX(), body.getY(), body.getZ(), player.getYRot(), player.getXRot());
            // A generic kill for Float.MAX_VALUE damage, so the owner dies at the body's position.
            player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
        }
    }

    /** Where this player's body is (falls back to the player). */
    public static net.minecraft.world.phys.Vec3 bodyPosition(ServerPlayer player) {
        BodyEntity body = findBody(player);
        return body == null ? player.position() : body.position();
    }

    /** Block position of the player's body, falling back to the player. */
    public static net.minecraft.core.BlockPos bodyBlockPos(ServerPlayer player) {
        return net.minecraft.core.BlockPos.containing(bodyPosition(player));
    }

}
