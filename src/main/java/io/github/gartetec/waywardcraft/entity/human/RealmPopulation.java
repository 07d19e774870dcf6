package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.purgatory.PurgatorySystem;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps each otherworld populated with its own residents around the players in it, and
 * despawns residents that no player is near.
 */
public final class RealmPopulation {

    private RealmPopulation() {}

    /** Persistent-data flag on humans spawned by this class. */
    public static final String TAG_REALM_SPAWNED = "waywardcraft:realm_spawned";

    /** How often the sweep runs, in ticks. */
    private static final int INTERVAL = 80;
    /** Radius around a player in which a realm's residents are counted toward its cap. */
    private static final int CHECK_RADIUS = 64;
    /** A resident with no player within this distance (and no target) is despawned. */
    private static final int DESPAWN_RADIUS = 128;

    /** Resident kinds, their per-kind weights ({@code null} means an even pick), and the cap per player. */
    private record Realm(List<Supplier<EntityType<HumanEntity>>> kinds, @Nullable int[] weights, int cap) {}

    /** Hell's residents. */
    private static final Realm HELL = new Realm(
        List.of(WaywardEntities.HUMAN_DEMON::get),
        new int[] { 1 }, 12);

    /** Heaven's, mostly angels. */
    private static final Realm HEAVEN = new Realm(
        List.of(WaywardEntities.HUMAN_ANGEL::get, WaywardEntities.HUMAN::get),
        new int[] { 3, 2 }, 10);

    /** Avalon's fair folk. */
    private static Realm avalon() {
        // Built on each call rather than held in a constant. The weights pair with FAIRY_PEOPLE by
        // index, so that list needs at least three entries, and any entries past the third are
        // never picked.
        return new Realm(
            WaywardEntities.FAIRY_PEOPLE.stream().map(h -> (Supplier<EntityType<HumanEntity>>) h::get).toList(),
            new int[] { 3, 5, 2 }, 12);
    }

    /** Purgatory's monster humans, picked evenly. */
    private static Realm purgatory() {
        // Null weights make pick choose evenly by index. MONSTER_HUMANS must not be empty, because
        // pick draws an index below its size.
        return new Realm(
            WaywardEntities.MONSTER_HUMANS.stream().map(h -> (Supplier<EntityType<HumanEntity>>) h::get).toList(),
            null, 12);
    }

    public static void init() {
        NeoForge.EVENT_BUS.register(RealmPopulation.class);
    }

    /** Which realm this level is, or null for any other level. */
    private static @Nullable Realm realmOf(ServerLevel level) {
        // The first match wins. spawnNear also asks isHell on its own to choose between the floor
        // search and the heightmap.
        if (HellHelper.isHell(level)) return HELL;
        if (HeavenHelper.isHeaven(level)) return HEAVEN;
        if (level.dimension() == PurgatorySystem.PURGATORY) return purgatory();
        if (AvalonSystem.isAvalon(level)) return avalon();
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The sweep runs once every 80 ticks, which is every 4 seconds at 20 ticks per second.
        if (server.getTickCount() % INTERVAL != 0) return;
        if (!WaywardConfig.humansEnabled()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Realm realm = realmOf(level);
            if (realm == null) continue;
            // Residents with no player nearby and nothing to fight are removed.
            for (HumanEntity h : level.getEntities(EntityTypeTest.forClass(HumanEntity.class),
                h -> h.getPersistentData().getBoolean(TAG_REALM_SPAWNED))) {
                // This runs before the mob-spawning rule is checked, so residents still despawn
                // with doMobSpawning off. Only tagged humans are swept, and one with a target is
                // kept.
                if (level.getNearestPlayer(h, DESPAWN_RADIUS) == null && h.getTarget() == null) {
                    h.discard();
                }
            }
            // With spawning off, the despawn above has already run for this level.
            if (!level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) continue;
            for (ServerPlayer player : level.players()) {
                if (player.isSpectator()) continue;
                // Count the realm's people near *this* player, not its total — two visitors in
                // different corners would otherwise each think the other's neighbourhood is full.
                int near = level.getEntitiesOfClass(HumanEntity.class, player.getBoundingBox().inflate(CHECK_RADIUS),
                    h -> realm.kinds().stream().anyMatch(k -> k.get() == h.getType())).size();
                // At most two spawns per player per sweep. With cap 12 and 11 near, want is 1.
                // With 15 near, want is -3 and the loop does nothing.
                int want = Math.min(2, realm.cap() - near);
                for (int i = 0; i < want; i++) spawnNear(level, player, realm);
            }
        }
    }

    private static void spawnNear(ServerLevel level, ServerPlayer player, Realm realm) {
        RandomSource random = level.getRandom();
        BlockPos spot = null;
        // There are six tries at most, and a try that lands in an unloaded chunk still uses one
        // up. If all fail, nothing spawns this time.
        for (int attempt = 0; attempt < 6 && spot == null; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            int dist = 20 + random.nextInt(21); // 20 to 40 blocks from the player
            int x = player.getBlockX() + (int) (Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) (Math.sin(angle) * dist);
            // Points whose chunk is not loaded are skipped, so the search never reads unloaded
            // terrain.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            spot = HellHelper.isHell(level)
                ? hellSpot(level, x, player.getBlockY(), z)
                : surfaceSpot(level, x, z);
        }
        if (spot == null) return;
        EntityType<HumanEntity> type = pick(realm, random);
        HumanEntity human = type.create(level);
        if (human == null) return;
        // The human is centred on the block with a random yaw and level pitch.
        human.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, random.nextFloat() * 360F, 0);
        human.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.NATURAL, null);
        // The despawn sweep only considers humans that carry this flag.
        human.getPersistentData().putBoolean(TAG_REALM_SPAWNED, true);
        level.addFreshEntity(human);
    }

    /**
     * Weighted pick. For HEAVEN the total is 5: rolls 0 to 2 give an angel and rolls 3 to 4 give a
     * plain human.
     */
    private static EntityType<HumanEntity> pick(Realm realm, RandomSource random) {
        if (realm.weights() == null) {
            return realm.kinds().get(random.nextInt(realm.kinds().size())).get();
        }
        int total = 0;
        for (int w : realm.weights()) total += w;
        int roll = random.nextInt(total);
        for (int i = 0; i < realm.weights().length; i++) {
            roll -= realm.weights()[i];
            if (roll < 0) return realm.kinds().get(i).get();
        }
        // The roll is below the sum, so with positive weights the loop returns before this line.
        return realm.kinds().get(0).get();
    }

    /** Heightmap top that is dry underfoot and has room to stand in. */
    private static @Nullable BlockPos surfaceSpot(ServerLevel level, int x, int z) {
        // The heightmap y is the first cell above the top motion-blocking block, ignoring leaves,
        // so pos is where the feet go.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.getFluidState(pos.below()).isEmpty()) return null;
        // A player-sized box is the test for standing room.
        return level.noCollision(EntityType.PLAYER.getDimensions().makeBoundingBox(x + 0.5, y, z + 0.5))
            ? pos : null;
    }

    /**
     * Hell has no usable heightmap, so this searches up and down from the player's own height
     * for the nearest solid, dry floor with standing room above it.
     */
    private static @Nullable BlockPos hellSpot(ServerLevel level, int x, int nearY, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The search goes outward from the player's height, trying below before above at each
        // step: nearY, nearY-1, nearY+1, nearY-2 and so on. Heights outside 33 to 118 are never
        // used.
        for (int dy = 0; dy <= 24; dy++) {
            for (int sign : new int[] { -1, 1 }) {
                int y = nearY + dy * sign;
                if (y < 33 || y > 118) continue;
                p.set(x, y, z);
                // The block underfoot needs a collision shape to stand on.
                if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) continue;
                if (!level.getFluidState(p.below()).isEmpty() || !level.getFluidState(p).isEmpty()) continue;
                // No magma underfoot.
                if (level.getBlockState(p.below()).is(Blocks.MAGMA_BLOCK)) continue;
                if (level.noCollision(EntityType.PLAYER.getDimensions().makeBoundingBox(x + 0.5, y, z + 0.5))) {
                    // p is reused across tries, so the result is copied.
                    return p.immutable();
                }
            }
        }
        return null;
    }
}
