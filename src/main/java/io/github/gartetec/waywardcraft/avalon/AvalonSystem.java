package io.github.gartetec.waywardcraft.avalon;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;

/**
 * Avalon, the fae dimension: the mushroom ring at its centre, the ways in and out, and the
 * hold that keeps respawned fairies there for a while.
 *
 *  - Arriving in Avalon grants the "Fae Perception" skill, which lets you see fairies anywhere.
 *  - Fairies respawn in Avalon and are held there for HOLD_TICKS.
 *  - Standing in the ring returns you to wherever you were before entering (remembered when
 *    you arrive), else your respawn point, else the Overworld spawn point.
 */
public final class AvalonSystem {

    private AvalonSystem() {
    }

    public static final ResourceKey<Level> AVALON =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("waywardcraft", "avalon"));

    public static final ResourceLocation FAE_PERCEPTION =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "fae_perception");

    private static final String RING_KEY = "waywardcraft:avalon_ring_ticks";
    private static final int RING_RADIUS = 4;
    private static final String RETURN_KEY = "waywardcraft:avalon_return";
    private static final String HELD_UNTIL_KEY = "waywardcraft:avalon_held_until";
    /**
     * 18000 ticks is fifteen minutes at 20 ticks a second, matching the respawn message.
     */
    private static final long HOLD_TICKS = 18000L;

    public static void init() {
        NeoForge.EVENT_BUS.register(AvalonSystem.class);
    }

    public static boolean isAvalon(Level level) {
        return level.dimension() == AVALON;
    }

    @Nullable
    public static ServerLevel avalon(MinecraftServer server) {
        return server.getLevel(AVALON);
    }

    // ---------- Fairies / true sight ----------

    /** Whether the entity's monster race is of a fairy kind. */
    public static boolean isFairy(LivingEntity e) {
        MonsterRace m = MonsterUtil.monsterRace(e);
        return m != null && m.getKind().fairy();
    }

    /**
     * Whether a viewer can see fairies: through the Fae Perception skill, by being a fairy,
     * or through astral perception.
     */
    public static boolean canSeeFairies(Player viewer) {
        return SkillAPI.getPoints(viewer, FAE_PERCEPTION) > 0
                || AvalonSystem.isFairy(viewer)
                || AstralPerceptionAbility.has(viewer);
    }

    // ---------- Terrain ----------

    /** The ring's centre: the surface above the world origin column. */
    public static BlockPos ringCenter(ServerLevel avalon) {
        // Loads the origin chunk first so the heightmap read below comes from generated terrain.
        avalon.getChunk(0, 0);
        // The heightmap gives the first free block above the top non-leaf motion-blocking block,
        // so the centre is the air cell and c.below() is the ground.
        return new BlockPos(0, avalon.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    /**
     * Where to drop someone in Avalon: a random spot in a band outside the ring, preferring
     * ground that is not on leaves. Falls back to a spot on the canopy, then to the surface
     * just east of the ring.
     */
    public static Vec3 arrival(ServerLevel avalon) {
        ensureRing(avalon);
        BlockPos c = ringCenter(avalon);
        RandomSource r = avalon.getRandom();
        BlockPos canopy = null;
        for (int i = 0; i < 24; i++) {
            // Offsets run from -8 to 8. The square within RING_RADIUS on both axes is skipped, so
            // spots land 5 to 8 blocks out on at least one axis.
            int x = c.getX() + r.nextInt(17) - 8;
            int z = c.getZ() + r.nextInt(17) - 8;
            if (Math.abs(x - c.getX()) <= RING_RADIUS && Math.abs(z - c.getZ()) <= RING_RADIUS) continue;
            BlockPos at = SafeLanding.surface(avalon, x, z, false);
            if (at == null) continue;
            // A spot above leaves is kept only as the first canopy fallback. Ground not on leaves
            // is returned at once.
            if (!avalon.getBlockState(at.below()).is(BlockTags.LEAVES)) return Vec3.atBottomCenterOf(at);
            if (canopy == null) canopy = at;
        }
        // After 24 misses with no canopy spot, this lands on the surface 6 blocks east of the
        // centre.
        return Vec3.atBottomCenterOf(canopy != null ? canopy : SafeLanding.top(avalon, c.getX() + RING_RADIUS + 2, c.getZ()));
    }

    /**
     * Builds the ring if it is missing: a moss block under the centre and a circle of
     * alternating red and brown mushrooms on grass at RING_RADIUS.
     */
    public static void ensureRing(ServerLevel avalon) {
        BlockPos c = ringCenter(avalon);
        // The west mushroom is ring index 10: angle π gives x = centre - 4, z = centre +
        // round(4·sin π) = centre. Index 10 is even, so it is red, which is what this check
        // expects.
        if (avalon.getBlockState(c.below()).is(Blocks.MOSS_BLOCK) && westMushroomStands(avalon, c)) {
            return;
        }
        avalon.setBlock(c.below(), Blocks.MOSS_BLOCK.defaultBlockState(), 3);
        // Twenty points 18° apart. Even indices get red mushrooms, odd ones brown.
        for (int i = 0; i < 20; i++) {
            double a = 2 * Math.PI * i / 20;
            int x = c.getX() + (int) Math.round(Math.cos(a) * RING_RADIUS);
            int z = c.getZ() + (int) Math.round(Math.sin(a) * RING_RADIUS);
            // x >> 4 floors for negatives (-4 >> 4 = -1), so ring cells west or north of the
            // origin load the neighbouring chunk before their height is read.
            avalon.getChunk(x >> 4, z >> 4);
            int y = avalon.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos at = new BlockPos(x, y, z);
            avalon.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            avalon.setBlock(at, (i % 2 == 0 ? Blocks.RED_MUSHROOM : Blocks.BROWN_MUSHROOM).defaultBlockState(), 3);
        }
    }

    /** Whether the ring's west mushroom is still standing on the surface. */
    private static boolean westMushroomStands(ServerLevel avalon, BlockPos c) {
        int x = c.getX() - RING_RADIUS, z = c.getZ();
        avalon.getChunk(x >> 4, z >> 4);
        return avalon.getBlockState(new BlockPos(x, avalon.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z))
                .is(Blocks.RED_MUSHROOM);
    }

    // ---------- Hold ----------

    /**
     * Ticks the Avalon hold has left on an entity. Only players outside creative and
     * spectator mode are held. An expired hold is cleared.
     */
    public static long heldFor(Entity e) {
        if (!(e instanceof ServerPlayer p) || p.isCreative() || p.isSpectator()) return 0;
        // A missing key reads as 0, which means no hold. Then left is negative and the method
        // returns 0 without touching the data.
        long until = p.getPersistentData().getLong(HELD_UNTIL_KEY);
        // This must use the same clock as onRespawnPosition, which sets the key from overworld
        // game time.
        long left = until - p.server.overworld().getGameTime();
        // An expired hold is removed when it is read, not on a timer.
        if (left <= 0 && until != 0) {
            p.getPersistentData().remove(HELD_UNTIL_KEY);
            return 0;
        }
        return Math.max(0, left);
    }

    public static void release(Entity e) {
        e.getPersistentData().remove(HELD_UNTIL_KEY);
    }

    /** Tells a held player how long the hold has left. */
    private static void refuseLeaving(ServerPlayer p, long left) {
        // At 20 ticks a second, 18000 ticks is 900 s and shows as "15:00". A partial second is
        // dropped.
        long s = left / 20;
        p.displayClientMessage(Component.literal("Avalon keeps its dead a while. "
                + String.format("%d:%02d left.", s / 60, s % 60)).withStyle(ChatFormatting.LIGHT_PURPLE), true);
    }

    // ---------- The ways in/out ----------

    /**
     * Move an entity between the world and Avalon, keeping its spot when leaving: entering
     * Avalon records where you were, leaving returns you there. With nothing remembered,
     * leaving means the player's respawn point (if it is not in Avalon), else the Overworld
     * spawn point.
     */
    public static void send(Entity e, boolean toAvalon) {
        if (!(e.level() instanceof ServerLevel from)) return;
        // Held players cannot leave Avalon.
        if (!toAvalon && isAvalon(from) && heldFor(e) > 0) {
            // heldFor is positive only for a ServerPlayer, so this cast holds.
            refuseLeaving((ServerPlayer) e, heldFor(e));
            return;
        }
        MinecraftServer server = from.getServer();

        // An absent tag reads as empty, leaving backLevel null. A dimension that no longer loads
        // also gives null, so either case falls through to the respawn point.
        CompoundTag back = e.getPersistentData().getCompound(RETURN_KEY);
        ServerLevel backLevel = back.isEmpty() ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(back.getString("dim"))));

        ServerLevel to;
        Vec3 at;
        if (toAvalon) {
            // The return spot is recorded only when coming from outside, so a send within Avalon
            // keeps the earlier spot.
            if (!isAvalon(from)) {
                CompoundTag where = new CompoundTag();
                where.putString("dim", from.dimension().location().toString());
                where.putDouble("x", e.getX());
                where.putDouble("y", e.getY());
                where.putDouble("z", e.getZ());
                e.getPersistentData().put(RETURN_KEY, where);
            }
            to = avalon(server);
            if (to == null) return;
            at = arrival(to);
        } else if (backLevel != null && !isAvalon(backLevel)) {
            to = backLevel;
            at = SafeLanding.clear(to, new Vec3(back.getDouble("x"), back.getDouble("y"), back.getDouble("z")));
            // The remembered spot is used once. Later exits fall back to the respawn point.
            e.getPersistentData().remove(RETURN_KEY);
        } else if (e instanceof ServerPlayer p && p.getRespawnPosition() != null
                && server.getLevel(p.getRespawnDimension()) != null
                && !isAvalon(server.getLevel(p.getRespawnDimension()))) {
            to = server.getLevel(p.getRespawnDimension());
            at = SafeLanding.clear(to, Vec3.atBottomCenterOf(p.getRespawnPosition()));
        } else {
            to = server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            at = Vec3.atBottomCenterOf(SafeLanding.top(to, s.getX(), s.getZ()));
        }

        from.sendParticles(ParticleTypes.END_ROD,
                e.getX(), e.getY() + 1, e.getZ(), 25, 0.4, 0.6, 0.4, 0.05);
        // Players cross dimensions through teleportTo, other entities through changeDimension.
        if (e instanceof ServerPlayer p) {
            p.teleportTo(to, at.x, at.y, at.z, p.getYRot(), p.getXRot());
        } else {
            e.changeDimension(new DimensionTransition(to, at, Vec3.ZERO, e.getYRot(), e.getXRot(),
                    DimensionTransition.DO_NOTHING));
        }
        to.playSound(null, BlockPos.containing(at),
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 1.5f, 1.4f);
    }

    // ---------- Arrival rules ----------

    /** Makes sure the ring stands and grants Fae Perception to a player arriving in Avalon. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // ResourceKey instances are interned, so identity comparison matches the dimension.
        if (event.getTo() != AVALON) return;
        ensureRing(p.serverLevel());

        // Only the first arrival grants the point. Later arrivals keep whatever points the player
        // already has.
        if (SkillAPI.getPoints(p, FAE_PERCEPTION) <= 0) {
            SkillAPI.addPoints(p, FAE_PERCEPTION, 1);
            p.sendSystemMessage(Component.literal(
                    "The air tastes of honey and something older. Your eyes adjust... and you can see them now: the fae, everywhere.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
    }

    /**
     * Fairies respawn in Avalon rather than at their spawn point, and unless they come back
     * from the End fight they are held there for HOLD_TICKS.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!isFairy(p)) return;
        ServerLevel avalon = avalon(p.server);
        if (avalon == null) return;
        event.setDimensionTransition(new DimensionTransition(avalon, arrival(avalon), Vec3.ZERO,
                p.getYRot(), p.getXRot(), DimensionTransition.DO_NOTHING));
        event.setCopyOriginalSpawnPosition(false);
        // A return from the End fight still lands in Avalon but sets no hold.
        if (!event.isFromEndFight()) {
            p.getPersistentData().putLong(HELD_UNTIL_KEY,
                    p.server.overworld().getGameTime() + HOLD_TICKS);
            p.sendSystemMessage(Component.literal(
                    "You wake in Avalon. It will keep you for fifteen minutes before it lets you go.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
        }
    }

    /** Cancels any other travel out of Avalon while the player is held. */
    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!isAvalon(p.level())) return;
        // Travel from Avalon to Avalon is not an exit and is let through.
        if (event.getDimension() == AVALON) return;
        long left = heldFor(p);
        if (left <= 0) return;
        event.setCanceled(true);
        refuseLeaving(p, left);
    }

    // ---------- The ring: standing in it returns you ----------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Runs every 10 ticks, so the ring counter grows in steps of 10 and counts ticks spent in
        // the ring.
        if (event.getServer().getTickCount() % 10 != 0) return;
        ServerLevel avalon = avalon(event.getServer());
        // Skipped when nobody is in Avalon, which also avoids loading the origin chunk for
        // ringCenter.
        if (avalon == null || avalon.players().isEmpty()) return;
        BlockPos c = ringCenter(avalon);

        // Iterate over a copy: sending a player out removes them from the level's player list.
        for (ServerPlayer p : new ArrayList<>(avalon.players())) {
            CompoundTag data = p.getPersistentData();
            // 2.25 is 1.5², so this means within 1.5 blocks of the centre's bottom, measured in
            // three dimensions.
            boolean inRing = p.distanceToSqr(Vec3.atBottomCenterOf(c)) < 2.25;
            // Stepping out resets the count, so the time in the ring must be continuous.
            int t = inRing ? data.getInt(RING_KEY) + 10 : 0;
            data.putInt(RING_KEY, t);

            // Fires at t = 20 and 40, once a second while in the ring.
            if (inRing && t % 20 == 0) {
                avalon.sendParticles(ParticleTypes.GLOW,
                        p.getX(), p.getY() + 0.5, p.getZ(), 10, 0.5, 0.5, 0.5, 0.02);
            }
            // Reached on the fourth check in a row, about 2 seconds in. The counter is cleared
            // before sending, so a refused exit starts the count again.
            if (t >= 40) {
                data.remove(RING_KEY);
                send(p, false);
                if (!isAvalon(p.level())) {
                    p.sendSystemMessage(Component.literal("The ring lets you go.").withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
    }
}
