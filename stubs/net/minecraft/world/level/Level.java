// Stand-in for Minecraft's net.minecraft.world.level.Level: only what WaywardCraft uses.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.WritableLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * A plain level: blocks in a map (absent = air), block entities in a map, entities in a list.
 * Time lives in the level data and moves on in {@link #tickTime()}, which the server's tick calls.
 */
public abstract class Level extends AttachmentHolder implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    protected final WritableLevelData levelData;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Holder<DimensionType> dimensionTypeRegistration;
    private final DamageSources damageSources;
    private final Scoreboard scoreboard = new Scoreboard();
    private final RecipeManager recipeManager = new RecipeManager();

    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Set<BlockPos> lightSources = new HashSet<>();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(WritableLevelData levelData, ResourceKey<Level> dimension, RegistryAccess registryAccess,
                    Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.levelData = levelData;
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionTypeRegistration = dimensionType;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    // ---- identity ----

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionTypeRegistration.value();
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionTypeRegistration;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Nullable
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    /** This level's recipes; a server level hands out its server's. */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    @Override
    public LevelData getLevelData() {
        return levelData;
    }

    public GameRules getGameRules() {
        return levelData.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return levelData.getDifficulty();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The chunk's inhabited time is always 0 here, where Minecraft passes how long players
        // have spent in that chunk, so local difficulty never grows with time spent in one place.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    @Override
    public void close() {
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return levelData.getGameTime();
    }

    public long getDayTime() {
        return levelData.getDayTime();
    }

    @Override
    public long dayTime() {
        return getDayTime();
    }

    /** Moves game time on by one tick, and day time too while the daylight cycle runs. */
    protected void tickTime() {
        if (levelData instanceof ServerLevelData data) {
            data.setGameTime(data.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) data.setDayTime(data.getDayTime() + 1L);
        }
    }

    public void setDayTime(long time) {
        if (levelData instanceof ServerLevelData data) data.setDayTime(time);
    }

    public int getMoonPhase() {
        return (int) (getDayTime() / 24000L % 8L + 8L) % 8;
    }

    public float getMoonBrightness() {
        return DimensionType.MOON_BRIGHTNESS_PER_PHASE[getMoonPhase()];
    }

    /**
     * Minecraft counts it as day while sky darkness stays under 4, and rain and thunder push that
     * darkness up; this stub looks only at the time of day, so weather never turns day into night
     * here.
     */
    public boolean isDay() {
        long t = Math.floorMod(getDayTime(), 24000L);
        return !dimensionType().hasFixedTime() && (t < 12542L || t > 23460L);
    }

    public boolean isNight() {
        return !dimensionType().hasFixedTime() && !isDay();
    }

    /**
     * partialTick is ignored and the current value comes back, where Minecraft blends the previous
     * tick's value with this tick's; getThunderLevel does the same.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    /**
     * This reads the level data directly, so setRainLevel has no effect on it, unlike Minecraft,
     * which calls it raining once getRainLevel(1) passes 0.2; isThundering likewise reads the data
     * flag instead of testing the thunder level against 0.9.
     */
    public boolean isRaining() {
        return levelData.isRaining();
    }

    public boolean isThundering() {
        return dimensionType().hasSkyLight() && !dimensionType().hasCeiling() && levelData.isThundering();
    }

    /**
     * The biome is not consulted, so snowy and dry biomes count as rained on here, where Minecraft
     * also needs the biome's precipitation at pos to be rain.
     */
    public boolean isRainingAt(BlockPos pos) {
        return isRaining() && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    public BlockPos getSharedSpawnPos() {
        BlockPos p = levelData.getSpawnPos();
        return p == null ? BlockPos.ZERO : p;
    }

    public float getSharedSpawnAngle() {
        return levelData.getSpawnAngle();
    }

    // ---- height ----

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    public int getLogicalHeight() {
        return dimensionType().logicalHeight();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
                && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    /** Every position inside the world's bounds is loaded: there are no unloaded chunks here. */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return true;
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        synchronized (chunks) {
            return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
        }
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos);
    }

    /** Y of the first position above the highest block that counts for the heightmap, or the bottom. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            p.set(x, y, z);
            BlockState s = blocks.get(p);
            if (s != null && type.isOpaque().test(s)) return y + 1;
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = blocks.get(pos);
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? Fluids.EMPTY.defaultFluidState() : getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * recursionLeft is ignored and neighbour shapes are never updated, unlike Minecraft, which
     * calls updateShape on the neighbours unless UPDATE_KNOWN_SHAPE is set, so fences, walls and
     * stairs reconnect.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old == state) return false;
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (state.getLightEmission() > 0) lightSources.add(key);
        else lightSources.remove(key);
        old.onRemove(this, key, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (state.hasBlockEntity()) {
            BlockEntity be = getBlockEntity(key);
            if (be == null) {
                if (state.getBlock() instanceof EntityBlock eb) {
                    BlockEntity made = eb.newBlockEntity(key, state);
                    if (made != null) setBlockEntity(made);
                }
            } else {
                be.setBlockState(state);
            }
        }
        state.onPlace(this, key, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(key, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(key, state.getBlock());
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    /**
     * Minecraft replaces the block with the legacy block of its own fluid, so a waterlogged block
     * leaves water behind and removing a liquid changes nothing; here every non-liquid becomes
     * air, and liquids are refused.
     */
    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        if (getBlockState(pos).liquid()) return false;
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity) {
        return destroyBlock(pos, drop, entity, 512);
    }

    /**
     * The block always becomes air, so a waterlogged block loses its water here, where Minecraft
     * leaves the fluid in place.
     */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (drop) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        boolean done = setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
        if (done) gameEvent(GameEvent.BLOCK_DESTROY, Vec3.atCenterOf(pos), new GameEvent.Context(entity, state));
        return done;
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        // Neighbours are told in Direction.values() order rather than Minecraft's west, east,
        // down, up, north, south, and positions with no stored block are skipped.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            BlockState ns = blocks.get(n);
            if (ns != null) ns.handleNeighborChanged(this, n, block, pos, false);
        }
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    /** Nothing is sent here; a server or client level may pass the change on. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** The power the block at pos gives toward the given side (its own, conductors are not weighed). */
    public int getSignal(BlockPos pos, net.minecraft.core.Direction direction) {
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    /** The strongest power any of the six neighbours gives toward pos. */
    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
        }
        return best;
    }

    /** All positions that hold a non-air block, as they stand. */
    public Set<BlockPos> blockPositions() {
        return java.util.Collections.unmodifiableSet(blocks.keySet());
    }

    // ---- block entities ----

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        if (old != blockEntity) blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    public void blockEntityChanged(BlockPos pos) {
    }

    public List<BlockEntity> blockEntityList() {
        return List.copyOf(blockEntities.values());
    }

    /** Runs the ticker that each block entity's block gives for this level. */
    protected void tickBlockEntities() {
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved()) continue;
            tickBlockEntity(be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = getBlockState(be.getBlockPos());
        BlockEntityTicker<T> ticker = state.getTicker(this, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, state.hasBlockEntity() ? getBlockEntity(pos) : null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state == null ? getBlockState(pos) : state, blockEntity, context);
    }

    // ---- light ----

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        // Block light is the strongest source's emission minus its Manhattan distance, whatever
        // stands between them, and sky light is 15 or 0 by canSeeSky; Minecraft spreads both
        // through its light engine and stops them at opaque blocks, so a sealed room next to a
        // torch is lit here.
        if (layer == LightLayer.SKY) return dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        int best = 0;
        for (BlockPos src : lightSources) {
            int d = Math.abs(src.getX() - pos.getX()) + Math.abs(src.getY() - pos.getY()) + Math.abs(src.getZ() - pos.getZ());
            best = Math.max(best, getBlockState(src).getLightEmission() - d);
        }
        return best;
    }

    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        return Math.max(getBrightness(LightLayer.SKY, pos), getBrightness(LightLayer.BLOCK, pos));
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.SKY, pos) - skyDarken, getBrightness(LightLayer.BLOCK, pos));
    }

    /** True when nothing above pos stops sky light. */
    @Override
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y < getMaxBuildHeight(); y++) {
            p.set(pos.getX(), y, pos.getZ());
            BlockState s = blocks.get(p);
            if (s != null && !s.propagatesSkylightDown(this, p) && !s.liquid()) return false;
        }
        return true;
    }

    // ---- collisions ----

    @Override
    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            if (!getFluidState(p).isEmpty()) return true;
        }
        return false;
    }

    /** No block collision box meets box (entities are not counted). */
    @Override
    public boolean noCollision(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX - 1, box.minY - 1, box.minZ - 1),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState s = blocks.get(p);
            if (s == null) continue;
            VoxelShape shape = s.getCollisionShape(this, p, ctx);
            for (AABB b : shape.toAabbs()) if (b.move(p).intersects(box)) return false;
        }
        return true;
    }

    /** No entity that blocks building stands in the state's collision shape at pos. */
    @Override
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        // The filter drops only removed entities and spectators, so items, experience orbs and
        // arrows also count as obstructions here, where Minecraft counts only entities that block
        // building.
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        for (AABB b : shape.toAabbs()) {
            for (Entity e : getEntities((Entity) null, b.move(pos), e -> !e.isRemoved() && !e.isSpectator())) return false;
        }
        return true;
    }

    // ---- entities ----

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Only the same instance is refused; Minecraft also refuses an entity whose UUID is
        // already in the level.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        entities.add(entity);
        entitiesById.put(entity.getId(), entity);
        return true;
    }

    /** Takes an entity out of the list (it was removed, or moved to another level). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            entitiesById.remove(entity.getId(), entity);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    private void purgeRemoved() {
        for (Entity e : List.copyOf(entities)) if (e.isRemoved()) removeEntity(e);
    }

    /** Ticks each entity that rides nothing (their passengers ride along), then drops removed ones. */
    protected void tickEntities() {
        purgeRemoved();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved() || e.isPassenger()) continue;
            guardEntityTick(this::tickNonPassenger, e);
        }
        purgeRemoved();
    }

    /**
     * Only e.tick() is called here; Minecraft first saves the old position and rotation and raises
     * tickCount, then ticks each passenger through rideTick after the vehicle.
     */
    private void tickNonPassenger(Entity e) {
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) return;
        e.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
    }

    public <T extends Entity> void guardEntityTick(Consumer<T> tick, T entity) {
        tick.accept(entity);
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity e = entitiesById.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (!e.isRemoved() && uuid.equals(e.getUUID())) return e;
        return null;
    }

    public LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            public Entity get(int id) {
                return getEntity(id);
            }

            @Override
            public Entity get(UUID uuid) {
                return getEntity(uuid);
            }

            @Override
            public Iterable<Entity> getAll() {
                List<Entity> all = new ArrayList<>();
                for (Entity e : entities) if (!e.isRemoved()) all.add(e);
                return all;
            }
        };
    }

    @Override
    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e == except || e.isRemoved()) continue;
            if (e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && predicate.test(t)) out.add(t);
        }
        return out;
    }

    /** Every entity of the level that passes the test and the predicate. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : List.copyOf(entities)) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !e.isRemoved()) out.add(p);
        return out;
    }

    // ---- effects: nothing to show or hear here ----

    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    // ---- explosions ----

    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    /**
     * No NeoForge explosion events are posted, and BLOCK, MOB and TNT always give
     * DESTROY_WITH_DECAY, where Minecraft chooses DESTROY or DESTROY_WITH_DECAY by each kind's
     * drop-decay game rule.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY_WITH_DECAY;
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.KEEP;
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        explosion.explode();
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
