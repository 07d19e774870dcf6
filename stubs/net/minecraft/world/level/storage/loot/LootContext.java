// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: only what WaywardCraft uses.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** What a loot roll knows: the level, its random source and the table being rolled. */
public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    @Nullable
    private ResourceLocation queriedLootTableId;
    /** The broken block's state, for block loot (vanilla's BLOCK_STATE parameter); null elsewhere. */
    @Nullable
    private BlockState blockState;

    public LootContext(ServerLevel level, RandomSource random, @Nullable ResourceLocation queriedLootTableId) {
        this.level = level;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public RandomSource getRandom() {
        return random;
    }

    @Nullable
    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    public void setQueriedLootTableId(@Nullable ResourceLocation id) {
        this.queriedLootTableId = id;
    }

    @Nullable
    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(@Nullable BlockState blockState) {
        this.blockState = blockState;
    }
}
