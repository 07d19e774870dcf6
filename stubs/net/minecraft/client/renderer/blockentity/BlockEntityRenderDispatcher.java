// Stand-in for Minecraft's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what WaywardCraft uses.
package net.minecraft.client.renderer.blockentity;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.jetbrains.annotations.Nullable;

/** One renderer per block entity type, built from the registered providers on reload (or first use). */
public class BlockEntityRenderDispatcher {
    private final Font font;
    private final EntityModelSet entityModelSet;
    private final Supplier<BlockRenderDispatcher> blockRenderDispatcher;
    private final Supplier<ItemRenderer> itemRenderer;
    private final Supplier<EntityRenderDispatcher> entityRenderer;
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = Collections.emptyMap();
    private boolean built;

    public BlockEntityRenderDispatcher(Font font, EntityModelSet entityModelSet, Supplier<BlockRenderDispatcher> blockRenderDispatcher,
                                       Supplier<ItemRenderer> itemRenderer, Supplier<EntityRenderDispatcher> entityRenderer) {
        this.font = font;
        this.entityModelSet = entityModelSet;
        this.blockRenderDispatcher = blockRenderDispatcher;
        this.itemRenderer = itemRenderer;
        this.entityRenderer = entityRenderer;
    }

    public void onResourceManagerReload() {
        renderers = BlockEntityRenderers.createEntityRenderers(new BlockEntityRendererProvider.Context(this, blockRenderDispatcher.get(),
                itemRenderer.get(), entityRenderer.get(), entityModelSet, font));
        built = true;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        // Builds the renderers on the first lookup, which the game does not do; there, lookups
        // find nothing until the reload has run.
        if (!built) onResourceManagerReload();
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
