// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderers: only what WaywardCraft uses.
package net.minecraft.client.renderer.blockentity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer providers registered per block entity type (EntityRenderersEvent.RegisterRenderers fills it). */
public final class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRenderers() {}

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static Map<BlockEntityType<?>, BlockEntityRenderer<?>> createEntityRenderers(BlockEntityRendererProvider.Context context) {
        Map<BlockEntityType<?>, BlockEntityRenderer<?>> out = new LinkedHashMap<>();
        for (Map.Entry<BlockEntityType<?>, BlockEntityRendererProvider<?>> e : PROVIDERS.entrySet()) {
            // A provider's exception propagates unchanged here, whereas the game wraps it in an
            // IllegalStateException that names the type.
            out.put(e.getKey(), e.getValue().create(context));
        }
        return out;
    }
}
