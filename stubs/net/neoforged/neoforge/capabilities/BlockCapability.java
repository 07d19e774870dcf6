// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: only what WaywardCraft uses.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Something a block can offer (an item handler, ...) queried with a context (a side, ...).
 * Providers are kept per block entity type, filled by RegisterCapabilitiesEvent.
 */
public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    private final Map<BlockEntityType<?>, ICapabilityProvider<BlockEntity, C, T>> providers = new HashMap<>();
    /** What a block entity offers when no provider was registered for its type (the host's own defaults). */
    @Nullable
    private final BiFunction<BlockEntity, C, T> fallback;

    BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass, @Nullable BiFunction<BlockEntity, C, T> fallback) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
        this.fallback = fallback;
    }

    @SuppressWarnings("unchecked")
    <BE extends BlockEntity> void register(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        providers.put(type, (ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** The capability of the block at pos, or null; state and block entity are looked up when not given. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        BlockEntity be = blockEntity != null ? blockEntity : level.getBlockEntity(pos);
        if (be == null) return null;
        ICapabilityProvider<BlockEntity, C, T> provider = providers.get(be.getType());
        if (provider != null) return provider.getCapability(be, context);
        return fallback == null ? null : fallback.apply(be, context);
    }
}
