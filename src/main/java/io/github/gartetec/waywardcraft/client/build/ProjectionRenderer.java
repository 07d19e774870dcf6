/*
 * Draws build-plan visuals once per frame after translucent blocks. It draws line boxes for the
 * active plan, for saved builds and for the scan region, then translucent tinted ghost meshes of
 * the active and shown blueprints. Each ghost is meshed on the CPU into a static vertex buffer
 * whose vertices are relative to the plan's minimum corner, and each frame that buffer is drawn
 * with a camera offset. Input handlers let shift+scroll move the active plan and let the use key
 * set scan corners or stop a scan. All plan and scan state is read from or changed through
 * ClientBuilds.
 */
package io.github.gartetec.waywardcraft.client.build;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.gartetec.waywardcraft.build.Blueprint;
import io.github.gartetec.waywardcraft.build.BuildItems;
import io.github.gartetec.waywardcraft.build.Placement;
import io.github.gartetec.waywardcraft.build.SchematicPlannerItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix4f;

/** World rendering for build plans: outline boxes and translucent ghost meshes. */
public final class ProjectionRenderer {
    private ProjectionRenderer() {}
    public static void init() { NeoForge.EVENT_BUS.register(ProjectionRenderer.class); }

    /** CPU-meshed ghost of one plan; rebuilt when its key changes or after 40 ticks. */
    private static final class Ghost {
    /**
     * Null until a rebuild meshes at least one block, and again after close.
     */
    VertexBuffer mesh;
    /**
     * Minimum block corner of the plan box; mesh vertices are stored relative to it, which keeps
     * their float coordinates small.
     */
    BlockPos origin = BlockPos.ZERO;
    /**
     * Compared with equals; close resets it to null so the next draw always rebuilds.
     */
    Object key;
    long time;
    boolean tooBig;
    void draw(RenderLevelStageEvent event, Minecraft mc, Blueprint bp, Placement t,
        Object key, float r, float g, float b) {
        long now = mc.level.getGameTime();
        // Example: rebuilt at tick 100, a draw at tick 141 rebuilds because 41 > 40, so blocks
        // placed in the world meanwhile drop out of the ghost.
        if (!key.equals(this.key) || now - time > 40) {
            rebuild(mc, bp, t, r, g, b);
            this.key = key;
            time = now;
        }
        if (mesh == null || tooBig) return;
        Vec3 cam = event.getCamera().getPosition();
        // The event matrix is copied so it stays unchanged; translating by origin minus camera
        // puts the relative vertices in camera space, e.g. origin x 1000 and camera x 998.5 give
        // 1.5.
        Matrix4f view = new Matrix4f(event.getModelViewMatrix());
        view.translate((float) (origin.getX() - cam.x), (float) (origin.getY() - cam.y),
            (float) (origin.getZ() - cam.z));
        RenderType type = RenderType.translucent();
        type.setupRenderState();
        // White shader color leaves the tint to the per-vertex colors written in quad.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        mesh.bind();
        mesh.drawWithShader(view, event.getProjectionMatrix(),
            GameRenderer.getRendertypeTranslucentShader());
        // Unbinding and clearing the render state keep later rendering from inheriting this buffer
        // and blend setup.
        VertexBuffer.unbind();
        type.clearRenderState();
    }
    /**
     * Frees the GPU buffer when the plan is no longer shown.
     */
    void close() {
        if (mesh != null) mesh.close();
        mesh = null;
        key = null;
    }
    private void rebuild(Minecraft mc, Blueprint bp, Placement t, float r, float g, float b) {
        // Checked before any meshing, so huge plans cost only this count.
        tooBig = bp.solidCount() > MAX_GHOSTS;
        if (tooBig) return;
        BlockRenderDispatcher dispatcher = mc.getBlockRenderer();
        RandomSource random = RandomSource.create();
        net.minecraft.world.phys.AABB box = t.box(bp);
        // Flooring the box minimum makes every block offset below a whole number.
        origin = BlockPos.containing(box.minX, box.minY, box.minZ);
        // 64 KiB starting size; the native memory is released in the finally block.
        com.mojang.blaze3d.vertex.ByteBufferBuilder bytes =
            new com.mojang.blaze3d.vertex.ByteBufferBuilder(1 << 16);
        try {
            com.mojang.blaze3d.vertex.BufferBuilder builder = new com.mojang.blaze3d.vertex.BufferBuilder(
                bytes, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
            com.mojang.blaze3d.vertex.PoseStack ps = new com.mojang.blaze3d.vertex.PoseStack();
            int n = 0;
            for (int i = 0; i < bp.volume(); i++) {
                BlockState raw = bp.get(i);
                if (raw.isAir()) continue;
                BlockState state = BuildItems.sanitize(t.state(raw));
                BlockPos local = bp.local(i);
                BlockPos world = t.world(local);
                // Blocks already matching the world are skipped, so the ghost shows only what is
                // still to build.
                if (BuildItems.matches(mc.level.getBlockState(world), state)) continue;
                // Only MODEL shapes have baked models to mesh; other render shapes are left out.
                if (state.getRenderShape() != net.minecraft.world.level.block.RenderShape.MODEL) continue;
                net.minecraft.client.resources.model.BakedModel model =
                    dispatcher.getBlockModel(state);
                ps.pushPose();
                // Offsets from origin, matching the translation applied in draw.
                ps.translate(world.getX() - origin.getX(), world.getY() - origin.getY(),
                    world.getZ() - origin.getZ());
                for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                    // A face is dropped when the plan's neighbour on that world side is an opaque
                    // full block.
                    if (hidden(bp, t, local, d)) continue;
                    // A fixed seed makes random model variants pick the same quads on every
                    // rebuild, so the ghost does not flicker between rebuilds.
                    random.setSeed(42L);
                    for (net.minecraft.client.renderer.block.model.BakedQuad q :
                        model.getQuads(state, d, random, net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null)) {
                        quad(builder, ps, q, r, g, b);
                    }
                }
                // Quads with no cull face are always emitted.
                random.setSeed(42L);
                for (net.minecraft.client.renderer.block.model.BakedQuad q :
                    model.getQuads(state, null, random, net.neoforged.neoforge.client.model.data.ModelData.EMPTY, null)) {
                    quad(builder, ps, q, r, g, b);
                }
                ps.popPose();
                n++;
            }
            com.mojang.blaze3d.vertex.MeshData data = builder.build();
            // The old mesh is freed even when the new one is empty, so a finished plan stops
            // showing a ghost.
            if (mesh != null) {
                mesh.close();
                mesh = null;
            }
            // With n at zero no buffer is created and draw returns early.
            if (data == null || n == 0) return;
            mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
            mesh.bind();
            mesh.upload(data);
            VertexBuffer.unbind();
        } finally {
            bytes.close();
        }
    }

    }
    /**
     * Separate ghosts keep separate caches, so showing a saved build does not force the active
     * plan to rebuild.
     */
    private static final Ghost ACTIVE = new Ghost();
    private static final Ghost SHOWN = new Ghost();

    /** Blueprints with more solid blocks than this get no ghost mesh. */
    private static final int MAX_GHOSTS = 200_000;

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // The event fires for several stages; drawing only here blends ghosts over the world's
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Vec3 cam = event.getCamera().getPosition();
        com.mojang.blaze3d.vertex.PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        ClientBuilds.Loaded active = ClientBuilds.active();
        ClientBuilds.Loaded shown = ClientBuilds.shownBlueprint();
        Placement shownAt = ClientBuilds.shownPlacement();
        boolean holding = mc.player.getMainHandItem().getItem() instanceof SchematicPlannerItem
            || mc.player.getOffhandItem().getItem() instanceof SchematicPlannerItem;

        ps.pushPose();
        // Line boxes are in world coordinates, so the pose is shifted by the camera position.
        ps.translate(-cam.x, -cam.y, -cam.z);
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        if (active != null && ClientBuilds.shown()) {
            net.minecraft.world.phys.AABB box = ClientBuilds.placement().box(active.blueprint());
            LevelRenderer.renderLineBox(ps, lines, box, 0.3f, 0.9f, 1f, 1f);
        }
        // While holding a planner, every build is outlined; otherwise only the build whose id
        // equals shownBuild, and 0 selects none.
        if (holding || ClientBuilds.shownBuild() != 0) {
            for (net.minecraft.nbt.CompoundTag t : ClientBuilds.builds()) {
                if (!holding && t.getInt("id") != ClientBuilds.shownBuild()) continue;
                int[] s = t.getIntArray("size");
                // Entries without a three-value size are skipped.
                if (s.length != 3) continue;
                net.minecraft.world.phys.AABB box = Placement.load(t.getCompound("placement"))
                    .box(s[0], s[1], s[2]);
                boolean done = t.getBoolean("complete");
                // Complete builds are outlined in green, incomplete ones in orange.
                LevelRenderer.renderLineBox(ps, lines, box,
                    done ? 0.3f : 1f, done ? 1f : 0.75f, 0.2f, 0.8f);
            }
        }
        // Scan region outline; an unset corner follows the targeted block while scanning
        BlockPos a = ClientBuilds.scanA(), b = ClientBuilds.scanB();
        // With nothing targeted, lookedAt returns null and no box is drawn for that corner.
        if (a == null && ClientBuilds.scanning()) a = lookedAt(mc);
        else if (a != null && b == null && ClientBuilds.scanning()) b = lookedAt(mc);
        if (a != null) {
            // With one corner, the box covers that single block.
            BlockPos to = b != null ? b : a;
            // Example: a=(5,2,9), to=(3,4,9) gives (3,2,9) to (6,5,10); inflating by 0.01 keeps
            // the lines off block faces.
            net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                Math.min(a.getX(), to.getX()), Math.min(a.getY(), to.getY()),
                Math.min(a.getZ(), to.getZ()), Math.max(a.getX(), to.getX()) + 1,
                Math.max(a.getY(), to.getY()) + 1, Math.max(a.getZ(), to.getZ()) + 1).inflate(0.01);
            LevelRenderer.renderLineBox(ps, lines, box, 1f, 0.35f, 0.9f, 1f);
        }
        ps.popPose();
        // Lines are flushed before the ghosts, which bind their own buffers and state.
        buffers.endBatch(RenderType.lines());

        if (active != null && ClientBuilds.shown()) {
            ACTIVE.draw(event, mc, active.blueprint(), ClientBuilds.placement(),
                ClientBuilds.version(), 0.75f, 0.9f, 1f);
        } else ACTIVE.close();
        if (shown != null && shownAt != null) {
            SHOWN.draw(event, mc, shown.blueprint(), shownAt,
                ClientBuilds.shownBuild() + ":" + shown.hash(), 1f, 0.9f, 0.6f);
        } else SHOWN.close();
    }

    private static BlockPos lookedAt(Minecraft mc) {
        // Returns null on a miss or an entity hit.
        return mc.hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
            ? hit.getBlockPos() : null;
    }

    private static void quad(com.mojang.blaze3d.vertex.BufferBuilder builder,
            com.mojang.blaze3d.vertex.PoseStack ps,
            net.minecraft.client.renderer.block.model.BakedQuad q, float r, float g, float b) {
        // Alpha 0.45 gives translucency, and the packed light value 0xF000F0 renders at full
        // brightness regardless of world light.
        builder.putBulkData(ps.last(), q, r, g, b, 0.45f, 0xF000F0,
            net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
    }
    /**
     * The side is in world space, so the neighbour is found in the world and mapped back into
     * blueprint space; neighbours outside the blueprint never hide a face.
     */
    private static boolean hidden(Blueprint bp, Placement t, BlockPos local, net.minecraft.core.Direction worldSide) {
        BlockPos worldNext = t.world(local).relative(worldSide);
        BlockPos l = t.local(worldNext);
        if (l.getX() < 0 || l.getY() < 0 || l.getZ() < 0 || l.getX() >= bp.sizeX
            || l.getY() >= bp.sizeY || l.getZ() >= bp.sizeZ) return false;
        BlockState n = bp.get(l.getX(), l.getY(), l.getZ());
        // The neighbour is tested with an empty getter at the origin, so only its block state
        // matters, not the world.
        return n.canOcclude()
            && n.isSolidRender(net.minecraft.world.level.EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** Shift+scroll with a planner in the main hand nudges the active plan along the facing axis. */
    @SubscribeEvent
    public static void onScroll(net.neoforged.neoforge.client.event.InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || !mc.player.isShiftKeyDown()
            || ClientBuilds.active() == null) return;
        if (!(mc.player.getMainHandItem().getItem() instanceof SchematicPlannerItem)) return;
        // Any positive delta moves by +1; zero or negative moves by -1.
        int step = event.getScrollDeltaY() > 0 ? 1 : -1;
        // First entry is the axis direction the player faces most, including up or down.
        net.minecraft.core.Direction d = net.minecraft.core.Direction.orderedByNearest(mc.player)[0];
        ClientBuilds.move(d.getStepX() * step, d.getStepY() * step, d.getStepZ() * step);
        // Cancelling keeps the scroll from also changing the hotbar slot.
        event.setCanceled(true);
    }

    /** While scanning with a planner in hand, use sets a corner, or stops the scan when no
        block is targeted. */
    @SubscribeEvent
    public static void onUse(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isUseItem() || !ClientBuilds.scanning() || mc.player == null) return;
        if (!(mc.player.getItemInHand(event.getHand()).getItem() instanceof SchematicPlannerItem)) return;
        // Cancelled before the target check, so the item's normal use never runs during a scan.
        event.setCanceled(true);
        event.setSwingHand(false);
        BlockPos p = lookedAt(mc);
        if (p == null) {
            // Using the planner with no block targeted ends the scan.
            ClientBuilds.cancelScan();
            mc.player.displayClientMessage(net.minecraft.network.chat.Component.literal("Stopped scanning."), true);
        } else ClientBuilds.corner(p);
    }

}
