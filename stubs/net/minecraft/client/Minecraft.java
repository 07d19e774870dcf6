// Stand-in for Minecraft's net.minecraft.client.Minecraft: only what WaywardCraft uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.neoforged.fml.loading.FMLPaths;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;

/**
 * The client. The start makes one (new Minecraft()), then sets player, level and connection.
 * tick() is one client tick: tasks handed in from other threads, ClientTickEvent.Pre, the shown
 * screen's tick, the level's time (not while paused), ClientTickEvent.Post. setScreen keeps the shown screen (screen) and inits it.
 */
public class Minecraft implements Executor {
    private static Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    @Nullable public HitResult hitResult;
    @Nullable public Entity crosshairPickEntity;
    public final Options options = new Options();
    public final Font font = new Font();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory = FMLPaths.GAMEDIR.get().toFile();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final Thread gameThread = Thread.currentThread();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final Window window = new Window(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ModelManager modelManager = new ModelManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(modelManager);
    private final ItemRenderer itemRenderer = new ItemRenderer(modelManager);
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private final SkinManager skinManager = new SkinManager();
    private final SoundManager soundManager = new SoundManager();
    @Nullable private ClientPacketListener connection;
    private DeltaTracker timer = DeltaTracker.ONE;

    public Minecraft() {
        instance = this;
        this.entityRenderDispatcher = new EntityRenderDispatcher(this);
        this.blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, () -> blockRenderer,
                () -> itemRenderer, () -> entityRenderDispatcher);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Shows a screen (null closes it): the old one is told removed(), the new one is inited at the window's GUI size. */
    public void setScreen(@Nullable Screen next) {
        Screen old = this.screen;
        if (old != null && old != next) old.removed();
        this.screen = next;
        if (next != null) {
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** One client tick: first the tasks handed in from other threads. */
    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        // The game's key handling with no screen shown: a click of the attack key attacks what the crosshair is on.
        while (options.keyAttack.consumeClick()) {
            if (screen == null && player != null && hitResult instanceof EntityHitResult hit) player.attack(hit.getEntity());
        }
        if (level != null && !isPaused()) level.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        mouseHandler.turnPlayer(); // the frame after the tick
    }

    public Window getWindow() {
        return window;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(@Nullable ClientPacketListener connection) {
        this.connection = connection;
    }

    /** As in single-player: paused while the shown screen is a pause screen. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    @Nullable
    public Entity getCameraEntity() {
        return player;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DebugScreenOverlay getDebugOverlay() {
        return debugOverlay;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread; from another thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else pendingTasks.add(task);
    }

    /** Queues the task for the start of the next tick, from any thread. */
    public void tell(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs the tasks handed in from other threads. */
    public void runAllTasks() {
        Runnable r;
        while ((r = pendingTasks.poll()) != null) r.run();
    }
}
