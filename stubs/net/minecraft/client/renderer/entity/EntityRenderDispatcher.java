// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: only what WaywardCraft uses.
package net.minecraft.client.renderer.entity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the renderer of an entity: one per entity type, built from the registered providers
 * (EntityRenderers), plus a wide and a slim player renderer. They are built on
 * onResourceManagerReload(), or on the first getRenderer.
 */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Collections.emptyMap();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers = Collections.emptyMap();
    @Nullable private EntityRendererProvider.Context context;
    private boolean built;
    public final Camera camera = new Camera();
    @Nullable public Entity crosshairPickEntity;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public EntityRendererProvider.Context context() {
        // The context is built once and then reused, whereas the game builds a fresh one at each
        // reload.
        if (context == null) {
            context = new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), minecraft.getBlockRenderer(),
                    new ItemInHandRenderer(minecraft), minecraft.getModelManager(), minecraft.getEntityModels(), minecraft.font);
        }
        return context;
    }

    /** Builds the renderers from the registered providers. */
    public void onResourceManagerReload() {
        EntityRendererProvider.Context ctx = context();
        Map<PlayerSkin.Model, EntityRenderer<? extends Player>> players = new EnumMap<>(PlayerSkin.Model.class);
        players.put(PlayerSkin.Model.WIDE, new PlayerRenderer(ctx, false));
        players.put(PlayerSkin.Model.SLIM, new PlayerRenderer(ctx, true));
        this.playerRenderers = players;
        this.renderers = EntityRenderers.createEntityRenderers(ctx);
        this.built = true;
    }

    public Map<EntityType<?>, EntityRenderer<?>> getRenderers() {
        return renderers;
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T> getRenderer(T entity) {
        // Builds the renderers on the first lookup, which the game's dispatcher does not do.
        if (!built) onResourceManagerReload();
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> r = playerRenderers.get(player.getSkin().model());
            return (EntityRenderer<T>) (r != null ? r : playerRenderers.get(PlayerSkin.Model.WIDE));
        }
        return (EntityRenderer<T>) renderers.get(entity.getType());
    }
}
