package io.github.gartetec.waywardcraft.magic;

import io.github.gartetec.supernaturalcore.ability.api.AbilityEvents;
import io.github.gartetec.supernaturalcore.event.EventResult;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellEvents;
import io.github.gartetec.waywardcraft.block.MagicCircleBlock;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Magic circle traps: binding entities that stand over a circle, blocking
 * their spells, abilities, block interaction and teleports, the work-loose
 * escape, and pinning targets hit by carved trap arrows.
 *
 * <p>A trap is a {@link MagicCircleBlockEntity.Bounds} snapshot stored in the
 * trapped entity's persistent data.
 */
public final class TrapSystem {
    private TrapSystem() {}

    private static final String KEY_TRAP = "waywardcraft:trap";
    private static final String KEY_IMMOBILE_UNTIL = "waywardcraft:immobile_until";
    private static final String KEY_IMMOBILE_POS = "waywardcraft:immobile_pos";
    private static final String KEY_TRAP_IMMUNE = "waywardcraft:trap_immune_until";

    /** Sneaking works a trap loose for this many ticks (60 s) before it breaks. */
    private static final int WORK_LOOSE_TICKS = 1200;
    /** After working a trap loose, an entity can't be trapped or pinned again for this long (10 s). */
    private static final int IMMUNE_TICKS = 200;
    /** Entities within this many blocks of the circle's planes are evaluated. */
    private static final double REACH = 3.0;
    /** Horizontal margin keeping a bound entity's clamp position from straddling the rim. */
    private static final double EDGE_MARGIN = 0.35;
    /** Server ticks between scans for newly trapped entities. */
    private static final int SCAN_INTERVAL = 5;
    /** Server ticks between checks that a held entity's circle is still intact and unpowered. */
    private static final int INTACT_INTERVAL = 10;

    /** Registered circle block positions per dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> CIRCLES = new ConcurrentHashMap<>();

    /** Entities carrying a trap or immobilisation stamp, per dimension. */
    private static final Map<ResourceKey<Level>, Set<UUID>> HELD = new ConcurrentHashMap<>();

    // ── Registration, queries and binding ───────────────────────────────────

    public static void init() {
        // Registering the class subscribes its static @SubscribeEvent handlers.
        NeoForge.EVENT_BUS.register(TrapSystem.class);

        // A trapped caster can't cast spells or activate abilities.
        SpellEvents.PRE_CAST.register(ctx -> isTrapped(ctx.caster())
                ? EventResult.interruptFalse() : EventResult.pass());
        AbilityEvents.ACTIVATE_ABILITY.register((storage, instance, caster, key, mode) -> {
            if (isTrapped(caster)) {
                if (caster instanceof ServerPlayer p) {
                    p.displayClientMessage(Component.literal("The circle holds your power as well.")
                            .withStyle(ChatFormatting.RED), true);
                }
                // The ability is refused for any trapped caster. Only players get the message.
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    public static void register(Level level, BlockPos pos) {
        // The copy is immutable, so a mutable position passed in can't change the key once it is
        // stored.
        CIRCLES.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet()).add(pos.immutable());
    }

    public static void unregister(Level level, BlockPos pos) {
        Set<BlockPos> set = CIRCLES.get(level.dimension());
        // Unregistering in a dimension with no circles does nothing.
        if (set != null) set.remove(pos);
    }

    private static void track(LivingEntity entity) {
        HELD.computeIfAbsent(entity.level().dimension(), k -> ConcurrentHashMap.newKeySet())
                .add(entity.getUUID());
    }

    /**
     * Whether a circle of {@code type} binds this entity.
     *
     * <p>Devil's traps bind demons and wicked witches, angel's traps bind
     * angelic races, fairy traps bind fairies and Celtic traps bind banshees.
     * Generic circles bind nothing.
     */
    public static boolean binds(CircleType type, LivingEntity entity) {
        // An entity with no race yields null, which no case binds.
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A possessed body is judged by its possessor's race.
        ServerPlayer possessor = PossessionAPI.getPossessorOf(entity);
        if (possessor != null) {
            race = RaceAPI.getRaceFrom(possessor).getRace()
                    .map(SupernaturalRaceInstance::getRace).orElse(null);
        }
        return switch (type) {
            case DEVILS_TRAP -> RaceUtil.isDemonRace(race)
                    || (race instanceof MonsterRace w && w.getKind() == MonsterKind.WICKED_WITCH);
            case ANGELS_TRAP -> RaceUtil.isAngelicRace(race);
            case FAIRY_TRAP -> race instanceof MonsterRace f && f.getKind().fairy();
            case CELTIC_TRAP -> race instanceof MonsterRace m && m.getKind() == MonsterKind.BANSHEE;
            case GENERIC -> false; // the sigil marks; it doesn't bind
        };
    }

    /** Entities that just worked a trap loose can't be trapped or pinned for a bit. */
    public static boolean immune(LivingEntity entity) {
        return entity.getPersistentData().getLong(KEY_TRAP_IMMUNE) > entity.level().getGameTime();
    }

    // ── Trapping, breaking and release ──────────────────────────────────────

    /** Destroys every circle block inside the bounds, only those of {@code type}
     * unless it is null. */
    private static void breakCircle(ServerLevel level, MagicCircleBlockEntity.Bounds bounds,
                                    CircleType type) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (level.getBlockEntity(pos) instanceof MagicCircleBlockEntity be
                            && (type == null || be.getCircleType() == type)) {
                        // Circle blocks are destroyed without drops.
                        level.destroyBlock(pos, false);
                    }
                }
            }
        }
    }

    public static boolean isTrapped(LivingEntity entity) {
        // A null entity counts as not trapped.
        return entity != null && entity.getPersistentData().contains(KEY_TRAP);
    }

    /** Whether any circle block inside the bounds is redstone-powered — a
     * powered circle neither traps newcomers nor holds the bound. */
    public static boolean isPowered(Level level, MagicCircleBlockEntity.Bounds bounds) {
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Any circle block of any type inside the bounds that has a redstone signal
                    // counts as powering the whole circle.
                    if (level.getBlockState(pos).getBlock() instanceof MagicCircleBlock
                            && level.hasNeighborSignal(pos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void trap(LivingEntity entity, CircleType type,
                             MagicCircleBlockEntity.Bounds bounds, ResourceKey<Level> dim) {
        CompoundTag tag = bounds.save(new CompoundTag());
        tag.putString("type", type.id());
        tag.putString("dim", dim.location().toString());
        // the anchor — where the circle pulls the entity back to
        tag.putDouble("ax", entity.getX());
        tag.putDouble("ay", entity.getY());
        tag.putDouble("az", entity.getZ());
        // Persistent data is saved with the entity, so the trap outlasts reloads and dimension
        // joins.
        entity.getPersistentData().put(KEY_TRAP, tag);
        track(entity);
        entity.sendSystemMessage(Component.literal(type == CircleType.ANGELS_TRAP
                        ? "Enochian runes exert their will over you. You cannot leave the circle."
                        : type == CircleType.CELTIC_TRAP
                        ? "The old knot of blood binds you. Your wail dies in your throat."
                        : type == CircleType.FAIRY_TRAP
                        ? "Cold iron in a ring. The glamour falls off you and you cannot step out."
                        : "The sigil holds you. You cannot leave the trap.")
                .withStyle(ChatFormatting.RED));
        WaywardDebug.log(WaywardDebug.TRAPS, "{} trapped by {} {}", entity.getName().getString(), type, bounds);
    }

    public static void release(LivingEntity entity) {
        // Releasing an untrapped entity sends no message. Tracking is cleared by the tick loop,
        // not here.
        if (entity.getPersistentData().contains(KEY_TRAP)) {
            entity.getPersistentData().remove(KEY_TRAP);
            entity.sendSystemMessage(Component.literal("The circle is broken. You are free.")
                    .withStyle(ChatFormatting.GRAY));
            WaywardDebug.log(WaywardDebug.TRAPS, "{} released", entity.getName().getString());
        }
    }

    /** Called when a sigil tile of this type is destroyed: frees everyone
     * trapped by a circle of that type containing the broken block. */
    public static void onCircleBroken(Level level, BlockPos pos, CircleType type) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        Set<UUID> held = HELD.get(level.dimension());
        if (held == null) return;
        for (UUID id : held) {
            Entity e = serverLevel.getEntity(id);
            // Entities that are not loaded keep their stamp. The intact check in tickTrapped frees
            // them later if the circle has since broken.
            if (!(e instanceof LivingEntity le) || !isTrapped(le)) continue;
            CompoundTag tag = le.getPersistentData().getCompound(KEY_TRAP);
            MagicCircleBlockEntity.Bounds bounds = MagicCircleBlockEntity.Bounds.load(tag);
            // Only traps of the broken tile's type whose bounds contain the tile are released.
            // Other circles nearby are untouched.
            if (bounds != null && tag.getString("type").equals(type.id())
                    && bounds.containsTile(pos)) {
                release(le);
            }
        }
    }

    /** Pins an entity in place — the effect of the carved trap arrows. */
    public static void immobilize(LivingEntity entity, int durationTicks) {
        // Immunity blocks pinning as well as trapping.
        if (immune(entity)) return; // just freed by a work-loose; brief mercy
        // The pin lasts while game time is below this value. At game time 1000 with 200 ticks, it
        // lasts until 1200.
        entity.getPersistentData().putLong(KEY_IMMOBILE_UNTIL,
                entity.level().getGameTime() + durationTicks);
        CompoundTag pos = new CompoundTag();
        pos.putDouble("x", entity.getX());
        pos.putDouble("y", entity.getY());
        pos.putDouble("z", entity.getZ());
        entity.getPersistentData().put(KEY_IMMOBILE_POS, pos);
        track(entity);
        entity.sendSystemMessage(Component.literal("The carved sigil pins you where you stand.")
                .withStyle(ChatFormatting.RED));
    }

    public static boolean isImmobilized(LivingEntity entity) {
        // The comparison is strict, so the pin ends on the tick the game time reaches the stored
        // value.
        return entity.getPersistentData().getLong(KEY_IMMOBILE_UNTIL) > entity.level().getGameTime();
    }

    // ── Tick loops ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof LivingEntity le)) return;
        // Entities joining a dimension while trapped or pinned are tracked
        // again straight away.
        if (isTrapped(le) || le.getPersistentData().contains(KEY_IMMOBILE_UNTIL)) {
            track(le);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // New trapping is checked every SCAN_INTERVAL ticks, while held entities are handled every
        // tick below.
        if (tick % SCAN_INTERVAL == 0) {
            for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> entry : CIRCLES.entrySet()) {
                ServerLevel level = server.getLevel(entry.getKey());
                if (level == null || entry.getValue().isEmpty()) continue;
                Set<MagicCircleBlockEntity.Bounds> done = new HashSet<>();
                for (BlockPos pos : entry.getValue()) {
                    // Positions in unloaded chunks, or whose block entity is not a circle, are
                    // skipped, but their registration is kept.
                    if (!level.isLoaded(pos)
                            || !(level.getBlockEntity(pos) instanceof MagicCircleBlockEntity be)) {
                        continue;
                    }
                    MagicCircleBlockEntity.Bounds bounds = be.getBounds();
                    // A circle spans several registered blocks that share one Bounds, so this set
                    // makes each circle get scanned once per pass rather than once per block.
                    if (bounds == null || !done.add(bounds)) continue; // fragment of a seen span
                    CircleType type = be.getCircleType();
                    if (type == CircleType.GENERIC) continue; // doesn't bind

                    // A powered circle no longer binds: newcomers pass over
                    // its plane freely, and whoever stands in it may leave.
                    if (isPowered(level, bounds)) continue;

                    // Bind every eligible entity whose body stands over the circle.
                    for (LivingEntity le : level.getEntitiesOfClass(
                            LivingEntity.class, bounds.toAABB(REACH))) {
                        // Skipping entities that are already trapped keeps a fresh stamp from
                        // overwriting the anchor and the sneak progress. Immune entities are
                        // skipped so a trap worked loose doesn't rebind them at once.
                        if (isTrapped(le) || immune(le)) continue;
                        if (le instanceof Player p && p.isSpectator()) continue;
                        // The body must stand in the circle's plane, and enough of the circle must
                        // lie under it, before its race is checked.
                        if (!bounds.containsBodyInPlane(le.getX(), le.getY(), le.getZ(), le.getBbHeight())) continue;
                        if (!MagicCircleBlockEntity.coversBody(level, bounds, type,
                                le.getX(), le.getY(), le.getZ(), le.getBbHeight())) continue;
                        if (binds(type, le)) {
                            trap(le, type, bounds, level.dimension());
                        }
                    }
                }
            }
        }

        for (Map.Entry<ResourceKey<Level>, Set<UUID>> entry : HELD.entrySet()) {
            ServerLevel level = server.getLevel(entry.getKey());
            // The dimension is not loaded, so nothing in it can be ticked. onJoin re-tracks
            // entities when they come back.
            if (level == null) { entry.getValue().clear(); continue; }
            Iterator<UUID> it = entry.getValue().iterator();
            while (it.hasNext()) {
                Entity e = level.getEntity(it.next());
                // Dead or unloaded entities are dropped from tracking. Their stamps stay in
                // persistent data, so onJoin picks them up again.
                if (!(e instanceof LivingEntity le) || !le.isAlive()) { it.remove(); continue; }
                tickTrapped(level, le, tick);
                tickImmobile(le);
                // Once neither stamp remains, the entity is dropped. release and tickImmobile only
                // clear the stamps, never this set.
                if (!isTrapped(le) && !le.getPersistentData().contains(KEY_IMMOBILE_UNTIL)) {
                    it.remove();
                }
            }
        }
    }

    /** Holds a trapped entity inside its circle, releasing it when the circle
     * is broken, powered or in another dimension, and handles working the
     * trap loose. */
    private static void tickTrapped(ServerLevel level, LivingEntity le, int tick) {
        if (!isTrapped(le)) return;
        CompoundTag tag = le.getPersistentData().getCompound(KEY_TRAP);
        MagicCircleBlockEntity.Bounds bounds = MagicCircleBlockEntity.Bounds.load(tag);
        // A trap stamped in another dimension cannot hold here, so a trapped entity that changed
        // dimension is freed.
        if (bounds == null || !tag.getString("dim").equals(level.dimension().location().toString())) {
            release(le);
            return;
        }

        // The block scans run every INTACT_INTERVAL ticks to save work. Clamping runs every tick.
        if (tick % INTACT_INTERVAL == 0) {
            CircleType type = CircleType.byId(tag.getString("type"));
            // A missing type, a circle with fewer tiles than it had when stamped, or any redstone
            // power ends the trap. This runs only every INTACT_INTERVAL ticks.
            if (type == null || MagicCircleBlockEntity.countTiles(level, bounds, type) < bounds.tiles()
                    || isPowered(level, bounds)) {
                // the circle lost tiles or was powered — the trap lets go
                release(le);
                return;
            }
        }

        // sneaking for a minute works the binding loose: the circle breaks
        // and the entity is briefly immune to being held again
        if (le.isShiftKeyDown()) {
            // getCompound returns the stored compound, so writing "worked" here updates the trap
            // data in place without putting it back.
            int worked = tag.getInt("worked") + 1;
            tag.putInt("worked", worked);
            // 20 ticks make one second, so the message counts 1/60s up to 60/60s, which is
            // WORK_LOOSE_TICKS (1200) divided by 20.
            if (le instanceof ServerPlayer sp && worked % 20 == 0) {
                sp.displayClientMessage(Component.literal("Working the sigil loose... "
                                + (worked / 20) + "/60s")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            if (worked >= WORK_LOOSE_TICKS) {
                CircleType broken = CircleType.byId(tag.getString("type"));
                breakCircle(level, bounds, broken); // the sigil shatters
                release(le);
                // This is written after release, so the entity leaves free and is immune until
                // game time plus 200 ticks (for example 5000 gives 5200).
                le.getPersistentData().putLong(KEY_TRAP_IMMUNE, level.getGameTime() + IMMUNE_TICKS);
                le.sendSystemMessage(Component.literal("The sigil cracks under your fingers. "
                                + "For a moment, nothing can hold you.")
                        .withStyle(ChatFormatting.GOLD));
                return; // free this very tick
            }
        } else if (tag.getInt("worked") > 0) {
            // Letting go of sneak resets the progress, so the full 1200 ticks must be sneaked
            // without a break.
            tag.putInt("worked", 0);
        }

        // Pull back inside the planes (xz) and between floor and roof (y),
        // with a margin keeping the clamp position from straddling the rim.
        AABB box = bounds.toAABB(REACH);
        // A circle facing X or Z stands upright as a wall. One facing Y lies flat as a floor or
        // ceiling.
        boolean wall = bounds.facing().getAxis() != Direction.Axis.Y;
        double minX = box.minX, maxX = box.maxX, minY = box.minY, maxY = box.maxY, minZ = box.minZ, maxZ = box.maxZ;
        // The margin applies only on the axes in the circle's plane. For a floor circle whose box
        // spans x 10 to 13, the clamp range becomes 10.35 to 12.65. A wall facing X keeps its full
        // x range.
        if (bounds.facing().getAxis() != Direction.Axis.X) { minX += EDGE_MARGIN; maxX -= EDGE_MARGIN; }
        if (bounds.facing().getAxis() != Direction.Axis.Z) { minZ += EDGE_MARGIN; maxZ -= EDGE_MARGIN; }
        double cx = Math.max(minX, Math.min(maxX, le.getX()));
        double cz = Math.max(minZ, Math.min(maxZ, le.getZ()));
        // Wall circles leave the height alone.
        double cy = wall ? le.getY() : Math.max(minY, Math.min(maxY, le.getY()));

        CircleType type = CircleType.byId(tag.getString("type"));
        // If the clamped point is not over enough of the circle, the entity is put back at the
        // last anchor, which is the spot where it was trapped or the last covered clamp.
        if (type != null && !MagicCircleBlockEntity.coversBody(level, bounds, type, cx, cy, cz, le.getBbHeight())) {
            // the clamped position isn't over the circle: go back to the
            // last position that was
            cx = tag.getDouble("ax");
            cz = tag.getDouble("az");
            if (!wall) cy = tag.getDouble("ay");
        } else if (tag.contains("ax")) {
            // a covered position: remember it as the new anchor
            tag.putDouble("ax", cx);
            tag.putDouble("ay", cy);
            tag.putDouble("az", cz);
        }

        // Only touch the body when actually clamping — teleportTo on a clean
        // fix would be a visible jitter for nothing.
        if (cx != le.getX() || cz != le.getZ() || cy != le.getY()) {
            le.teleportTo(cx, cy, cz);
            le.setDeltaMovement(Vec3.ZERO);
            // Setting hurtMarked makes the server send the zeroed motion to the client, so it
            // doesn't keep its own momentum.
            le.hurtMarked = true;
        }

        if (le instanceof ServerPlayer sp) {
            // non-creative flight is cancelled while trapped
            if (sp.getAbilities().flying && !sp.getAbilities().instabuild) {
                sp.getAbilities().flying = false;
                // onUpdateAbilities sends the changed flying flag to the client. Without it the
                // client would keep flying.
                sp.onUpdateAbilities();
            }
        }
    }

    private static void tickImmobile(LivingEntity le) {
        if (!le.getPersistentData().contains(KEY_IMMOBILE_UNTIL)) return;
        // An expired pin clears both keys, so the tick loop can stop tracking the entity.
        if (!isImmobilized(le)) {
            le.getPersistentData().remove(KEY_IMMOBILE_UNTIL);
            le.getPersistentData().remove(KEY_IMMOBILE_POS);
            return;
        }
        CompoundTag pos = le.getPersistentData().getCompound(KEY_IMMOBILE_POS);
        // Keep holding the point but keep the look — you can turn your head
        // while pinned, you just can't step.
        le.teleportTo(pos.getDouble("x"), pos.getDouble("y"), pos.getDouble("z"));
        // The entity is moved to the pinned point every tick. Only its position is set, so its
        // facing stays as it was.
        le.setDeltaMovement(Vec3.ZERO);
        le.hurtMarked = true;
    }

    // ── Trapped restrictions ────────────────────────────────────────────────

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Breaking blocks is refused for trapped players, so they can't dig out or break the
        // circle by hand.
        if (event.getPlayer() instanceof ServerPlayer p && isTrapped(p)) {
            event.setCanceled(true);
            p.displayClientMessage(Component.literal("The trap holds your hands as well as your feet."), true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && isTrapped(p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && isTrapped(p)) {
            event.setCanceled(true);
            // A FAIL result stops the interaction on top of the cancel.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer p && isTrapped(p)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTeleport(EntityTeleportEvent event) {
        // Pinned entities are blocked from teleporting too, not only trapped ones.
        if (event.getEntity() instanceof LivingEntity le && (isTrapped(le) || isImmobilized(le))) {
            event.setCanceled(true);
        }
    }

    // ── Projectile darts ────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getProjectile() instanceof AbstractArrow arrow)) return;

        // which carved dart was fired, if any
        CircleType carved;
        // Only arrows whose pickup item is one of the carved arrows pin their target. All others
        // return here.
        if (arrow.getPickupItemStackOrigin().is(WaywardItems.TRAPPED_ARROW.get())) {
            carved = CircleType.DEVILS_TRAP;
        } else if (arrow.getPickupItemStackOrigin().is(WaywardItems.ANGEL_TRAPPED_ARROW.get())) {
            carved = CircleType.ANGELS_TRAP;
        } else {
            return;
        }
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && hit.getEntity() instanceof LivingEntity target) {
            // The hit registers on both sides; the dart verdict is server-only.
            if (target.level().isClientSide()) return;

            // Only entities the carved circle would bind are pinned.
            if (binds(carved, target)) {
                // The race check in binds already follows a possessed body to its possessor, so
                // the pin lands on the possessor too.
                LivingEntity pinned = target;
                ServerPlayer possessor = PossessionAPI.getPossessorOf(target);
                if (possessor != null) pinned = possessor;
                // 200 ticks is 10 seconds at 20 ticks per second.
                immobilize(pinned, 200); // ~10 seconds
            }
        }
    }
}
