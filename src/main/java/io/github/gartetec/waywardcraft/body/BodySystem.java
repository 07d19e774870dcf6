package io.github.gartetec.waywardcraft.body;

import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.InnerWorldHelper;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server-side lifecycle glue for {@link BodyEntity}s.
 *
 * <p>Three jobs:
 * <ul>
 *   <li><b>Chunk loading</b> — every body in a level holds a chunk ticket so
 *       its chunk stays loaded. Handled by a {@link TicketController} keyed off
 *       entity join/leave.</li>
 *   <li><b>Disconnect packing</b> — on logout the body is written to the
 *       player's persistent data and removed from the world.</li>
 *   <li><b>Login restore</b> — the body is respawned in its stored dimension
 *       and re-linked to the player.</li>
 * </ul>
 */
public final class BodySystem {
    /** Key under {@link ServerPlayer#getPersistentData()} holding the packed-up body tag. */
    public static final String STORED_BODY_KEY = "waywardcraft:stored_body";

    private BodySystem() {
    }

    private static final TicketController TICKETS =
            new TicketController(ResourceLocation.fromNamespaceAndPath("waywardcraft", "bodies"));

    public static void init(IEventBus modBus) {
        // The ticket controller has to be registered during mod loading, before any body can join
        // a level and ask for a ticket.
        modBus.addListener((RegisterTicketControllersEvent e) -> e.register(TICKETS));
        NeoForge.EVENT_BUS.register(BodySystem.class);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof BodyEntity body)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        UUID owner = body.getOwnerUuid();
        if (owner == null) return;

        BodyRegistry registry = BodyRegistry.get(level.getServer());
        UUID known = registry.bodyOf(owner);
        UUID session = registry.sessionOf(owner);
        // A body from an older session than the registered one is outdated.
        boolean staleSession = session != null && body.getSessionId() != null
                && !session.equals(body.getSessionId());
        // A body is refused if it carries an older session id, or if the owner already has a
        // different registered body that is still alive in some loaded level. A registered body
        // that can't be found does not block this one, so this body replaces it.
        if (staleSession || (known != null && !known.equals(body.getUUID())
                && findLive(level.getServer(), known) != null)) {
            WaywardDebug.log(WaywardDebug.BODY,
                    "duplicate body {} for {} removed ({})",
                    body.getUUID(), body.getOwnerName(),
                    staleSession ? "stale session " + body.getSessionId() : "keeping " + known);
            // Cancelling stops the entity from being added. Discarding also marks this copy
            // removed.
            event.setCanceled(true);
            body.discard();
            return;
        }
        // The registry entry is written before the ticket, so the chunk is only forced for the
        // body the registry now points at.
        registry.register(owner, body.getUUID());
        setTicket(level, body, true);
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof BodyEntity body)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The ticket is released on every leave, including chunk unloads and dimension changes.
        // The registry entry is dropped only when the removal reason destroys the entity, such as
        // a kill or discard.
        setTicket(level, body, false);
        if (body.isRemoved() && body.getRemovalReason() != null
                && body.getRemovalReason().shouldDestroy() && body.getOwnerUuid() != null) {
            BodyRegistry.get(level.getServer()).unregister(body.getOwnerUuid(), body.getUUID());
        }
    }

    private static final String TICKET_CHUNK_KEY = "waywardcraft:ticket_chunk";

    private static void setTicket(ServerLevel level, BodyEntity body, boolean add) {
        CompoundTag data = body.getPersistentData();
        ChunkPos chunk = !add && data.contains(TICKET_CHUNK_KEY)
                ? new ChunkPos(data.getLong(TICKET_CHUNK_KEY)) : body.chunkPosition();
        if (add) data.putLong(TICKET_CHUNK_KEY, chunk.toLong());
        else data.remove(TICKET_CHUNK_KEY);
        // The body entity owns the ticket, and the final true asks for a ticking ticket. A ticket
        // is added at the body's current chunk and released at the chunk it was added for.
        TICKETS.forceChunk(level, body, chunk.x, chunk.z, add, true);
    }

    /** Searches all levels for a live body by UUID. */
    static BodyEntity findLive(MinecraftServer server, UUID id) {
        // getEntity only finds entities that are currently loaded, so a body in an unloaded chunk
        // counts as absent.
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity instanceof BodyEntity body && body.isAlive()) return body;
        }
        return null;
    }

    private static final String ENERGY_DAMAGE_KEY = "waywardcraft:energy_damage";
    private static final String LAST_ENERGY_KEY = "waywardcraft:energy_last";
    private static final String HIJACK_SLEEP_KEY = "waywardcraft:hijack_sleep";
    private static final ResourceLocation ENERGY_DAMAGE_MOD =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "energy_damage");

    /**
     * Energy-starvation backlash, checked once a second. While a player's body
     * is possessed by someone else and their energy is empty, the drain is
     * turned into damage on their max-energy ceiling; once the body is free
     * again the damage heals off gradually.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // 20 ticks is one second, so every amount below is per second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            CompoundTag data = player.getPersistentData();
            double energy = EnergyAPI.getEnergy(player);
            // Drain is never negative, and an energy gain counts as zero. On the first check
            // nothing is stored yet, so the read gives 0.0 and the drain is 0.
            double drain = Math.max(0.0D, data.getDouble(LAST_ENERGY_KEY) - energy);
            data.putDouble(LAST_ENERGY_KEY, energy);

            BodyEntity body = BodyAPI.findBody(player);
            boolean hijacked = body != null && PossessionAPI.getPossessorOf(body) != null;
            // A body worn as a mob is discarded, so its rider is found by the stored body uuid.
            UUID bodyId = BodyAPI.hasBody(player) ? data.getUUID(BodyAPI.BODY_KEY) : null;
            hijacked |= bodyId != null && event.getServer().getPlayerList().getPlayers().stream().anyMatch(p -> p != player
                    && bodyId.equals(PossessionAPI.get(p).getHostUuid()) && !PossessionAPI.get(p).isInInnerWorld());
            double damage = data.getDouble(ENERGY_DAMAGE_KEY);

            if (hijacked && energy <= 0.0D) {
                // Drain since the last check damages the ceiling; an already-empty
                // tank still costs a minimum amount.
                damage += Math.max(drain, 0.25D) / 8.0D;
                data.putDouble(ENERGY_DAMAGE_KEY, damage);
            } else if (!hijacked && damage > 0.0D) {
                // Healing is 0.5 per second, never below zero. Damage of 2.0 clears in 4 seconds.
                damage = Math.max(0.0D, damage - 0.5D);
                data.putDouble(ENERGY_DAMAGE_KEY, damage);
            }

            AttributeInstance max = player.getAttribute(SupernaturalAttributes.MAX_ENERGY);
            // Without the attribute, the damage is still stored but the modifier and the sleep
            // check are skipped.
            if (max == null) continue;
            // The modifier is removed and added again each second because adding one whose id is
            // already applied throws.
            max.removeModifier(ENERGY_DAMAGE_MOD);
            if (damage > 0.0D) {
                // The modifier is transient, so it is not saved with the player. The stored damage
                // value is what carries over, and it is reapplied here.
                max.addTransientModifier(new AttributeModifier(ENERGY_DAMAGE_MOD, -damage,
                        AttributeModifier.Operation.ADD_VALUE));
            }

            // At ten max energy or less while hijacked, the player is sent to the
            // inner world; once the hijack ends they are brought out and returned
            // to their body.
            boolean asleep = data.getBoolean(HIJACK_SLEEP_KEY);
            // The value read here already includes the damage modifier just applied. The flag is
            // set only if the teleport succeeded, so a failed teleport is retried next second.
            if (hijacked && max.getValue() <= 10.0D && !asleep) {
                if (InnerWorldHelper.teleportToInnerWorld(player)) {
                    data.putBoolean(HIJACK_SLEEP_KEY, true);
                    player.sendSystemMessage(Component.literal(
                            "You have nothing left to hold on with. You fall inward, and wait.")
                            .withStyle(ChatFormatting.DARK_PURPLE));
                }
            } else if (asleep && !hijacked) {
                // The flag is cleared first, so the wake-up runs only once even if the steps after
                // it fail.
                data.remove(HIJACK_SLEEP_KEY);
                InnerWorldHelper.teleportOut(player);
                BodyAPI.returnToBody(player);
                player.sendSystemMessage(Component.literal(
                        "The rider is gone. You wake in your own skin.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** Packs the body away when the owner disconnects. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        BodyEntity body = BodyAPI.findBody(player);
        if (body == null) return;

        CompoundTag tag = new CompoundTag();
        // The saved tag keeps the body's UUID, which the restore on login reuses.
        body.saveWithoutId(tag);
        tag.putString("BodyDim", body.level().dimension().location().toString());
        player.getPersistentData().put(STORED_BODY_KEY, tag);

        // The ticket is released and the registry entry dropped while the body is still in its
        // level.
        setTicket((ServerLevel) body.level(), body, false);
        BodyRegistry.get(player.server).unregister(body.getOwnerUuid(), body.getUUID());
        body.discard();
        WaywardDebug.log(WaywardDebug.BODY, "{} logged out; body packed away", player.getName().getString());
    }

    /** Restores a previously packed body into its stored dimension. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().contains(STORED_BODY_KEY)) return;
        CompoundTag tag = player.getPersistentData().getCompound(STORED_BODY_KEY);
        // The stored tag is removed before the restore is tried, so a failed restore is never
        // attempted again.
        player.getPersistentData().remove(STORED_BODY_KEY);

        // A malformed or absent dimension string gives no level and ends in clearing the link.
        ResourceLocation dim = ResourceLocation.tryParse(tag.getString("BodyDim"));
        ServerLevel level = dim == null ? null
                : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
        if (level == null) {
            // The stored dimension doesn't exist; drop the body link.
            BodyAPI.clear(player);
            return;
        }

        BodyEntity body = new BodyEntity(WaywardEntities.BODY.get(), level);
        // Loading the tag restores the saved UUID and session, so the join checks in onJoin treat
        // this as the same body.
        body.load(tag);
        level.getChunk(body.blockPosition()); // load the chunk before adding the entity
        // addFreshEntity fires the join event, so a body refused by onJoin makes this return false
        // and the link is cleared.
        if (level.addFreshEntity(body)) {
            // The body link keys are rewritten to point at the restored entity and its level.
            player.getPersistentData().putUUID("waywardcraft:body_uuid", body.getUUID());
            player.getPersistentData().putString(
                    "waywardcraft:body_dim", level.dimension().location().toString());
            WaywardDebug.log(WaywardDebug.BODY, "{} logged in; body restored at {}",
                    player.getName().getString(), body.blockPosition());
        } else {
            BodyAPI.clear(player);
        }
    }
}
