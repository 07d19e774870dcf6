// Stand-in for Minecraft's net.minecraft.world.level.block.Block: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    /** Id of each state, in the order states were first asked for (Block.getId / stateById). */
    private static final List<BlockState> STATE_IDS = new ArrayList<>();

    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    @Nullable
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        this.stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /**
     * Ids here are handed out lazily in the order states are first asked for, so an id depends on
     * call order and an unseen state gets a new id; Minecraft reads ids from a registry filled at
     * startup and gives 0 for an unknown state.
     */
    public static int getId(@Nullable BlockState state) {
        if (state == null) return 0;
        synchronized (STATE_IDS) {
            int i = STATE_IDS.indexOf(state);
            if (i < 0) {
                STATE_IDS.add(state);
                i = STATE_IDS.size() - 1;
            }
            return i;
        }
    }

    public static BlockState stateById(int id) {
        synchronized (STATE_IDS) {
            return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
        }
    }

    public static Block byItem(@Nullable Item item) {
        return item instanceof BlockItem bi ? bi.getBlock() : Blocks.AIR;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Drops what the block's loot table gives (see tableDrops). */
    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity) {
        // Position and block entity are ignored here, so the roll sees only the state and level.
        return state.getBlock().tableDrops(state, level);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                           @Nullable Entity entity, ItemStack tool) {
        // Entity and tool are ignored too; Minecraft puts tool, entity, block entity and origin
        // into the loot parameters, so tool enchantments change its drops but not these.
        return state.getBlock().tableDrops(state, level);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, null)) popResource(level, pos, s);
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, @Nullable BlockEntity blockEntity,
                                     @Nullable Entity entity, ItemStack tool) {
        if (level instanceof ServerLevel sl) {
            for (ItemStack s : getDrops(state, sl, pos, blockEntity, entity, tool)) popResource(level, pos, s);
        }
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        // Unlike Minecraft, this does not check the doTileDrops game rule and does not set a
        // pickup delay on the spawned item entity.
        if (level.isClientSide() || stack.isEmpty()) return;
        double x = pos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        double y = pos.getY() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.5;
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(entity);
    }

    /**
     * Rolls the loot table NS:blocks/NAME of the block named by lootSource (none with noLootTable), read once from
     * data/NS/loot_table/blocks/NAME.json; a block whose table is not on the class path (vanilla's) keeps plainDrops.
     */
    protected List<ItemStack> tableDrops(BlockState state, ServerLevel level) {
        Block from = lootSource();
        if (from == null) return List.of();
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(from);
        LootTable table = key == null ? null
                : LootTable.fromData(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "blocks/" + key.getPath()));
        if (table == null) return plainDrops(state);
        LootContext context = new LootContext(level, level.random, table.getLootTableId());
        context.setBlockState(state);
        return table.getRandomItems(context);
    }

    protected List<ItemStack> plainDrops(BlockState state) {
        Block from = lootSource();
        if (from == null) return List.of();
        Item it = from.asItem();
        if (it == Items.AIR) return List.of();
        return List.of(new ItemStack(it));
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Minecraft also counts the mined-block statistic and adds food exhaustion before
        // dropping; this stub only drops.
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    /** NeoForge's hook: the pick-block stack. */
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return getCloneItemStack(level, pos, state);
    }

    /** NeoForge's hook: removes the block when a player breaks it; false keeps it. */
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        // Any non-empty fluid becomes water here, even lava; NeoForge places the fluid's own block
        // instead.
        return level.setBlock(pos, fluid.isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState(),
                level.isClientSide() ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }

    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return key == null ? "block.unregistered" : "block." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public Item asItem() {
        if (item == null) {
            // Minecraft looks the item up in a map filled as each BlockItem registers; here the
            // item registry is scanned, and a block with no item rescans it on every call.
            for (Item it : BuiltInRegistries.ITEM) {
                if (it instanceof BlockItem bi && bi.getBlock() == this) {
                    item = it;
                    break;
                }
            }
        }
        return item == null ? Items.AIR : item;
    }

    @Override
    protected Block asBlock() {
        return this;
    }

    @Override
    public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key.toString()) + "}";
    }
}
