/*
 * Marks living entities as screen-space discs while the viewer's perception toggle or a sniff
 * timer is on. Two handlers share volatile state in a fixed order: the level-stage handler sets
 * the active flag, gathers targets, projects them with that frame's matrices and publishes a fresh
 * marker list. The HUD handler then paints whatever list was published last. Perception targets
 * are gathered before sniff targets, so sniffing skips entities perception already marked and they
 * keep their perception colour.
 */
package io.github.gartetec.waywardcraft.client.render;

import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.astral.ClientAstralState;
import io.github.gartetec.waywardcraft.astral.WaywardAstral;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostData;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.AstralPerceptionAbility;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Astral targeting chams: while <b>Astral Perception</b> is toggled on, or a sniff is active,
 * draw colored discs over nearby targets. {@link #onRenderLevel} projects the targets to GUI
 * coordinates during {@link RenderLevelStageEvent.Stage#AFTER_ENTITIES}; {@link #renderHud}
 * dims the screen and paints the snapshotted markers. Respects {@code hideGui} (F1).
 */
public final class AstralChamsRenderer {
    private AstralChamsRenderer() {}

    /** Perception radius when not bound to an anchor (demons use a larger one). */
    private static final double NON_GHOST_RADIUS = 20.0;
    /**
     * Checked as a full 3D distance from the viewer, unlike perception's horizontal-only check.
     */
    private static final double SNIFF_RADIUS = 60.0;
    /**
     * Black at low alpha, painted over the whole GUI before any marker.
     */
    private static final int DIM = 0x33000000;

    /** A marked target, already projected to (possibly off-screen) GUI coordinates. */
    private record Marker(float x, float y, float radius, int argb) {}

    /**
     * Replaced by a new list on each level pass and never mutated, so the HUD pass always iterates
     * one complete snapshot.
     */
    private static volatile List<Marker> markers = List.of();
    private static volatile boolean active;

    // ---- level pass: project & snapshot ----

    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; filtering keeps projection to once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        Player viewer = mc.player;
        // Clearing the flag is enough to stop the HUD drawing; the old marker list is left in
        // place.
        if (viewer == null || mc.level == null) { active = false; return; }

        long now = mc.level.getGameTime();
        boolean perception = AstralPerceptionAbility.isToggled(viewer);
        boolean sniff = ClientAstralState.isSniffing(now);
        active = perception || sniff;
        if (!active) { markers = List.of(); return; }

        List<Target> targets = new ArrayList<>();
        // Order matters: collectSniff's duplicate check only sees targets added before it.
        if (perception) collectPerception(viewer, targets);
        if (sniff) collectSniff(viewer, targets);

        // Entity positions are interpolated with this fraction so markers track the smoothly
        // rendered bodies instead of stepping once per tick.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        Matrix4f view = new Matrix4f(event.getModelViewMatrix());
        Matrix4f proj = new Matrix4f(event.getProjectionMatrix());
        // GUI-scaled size, so projected points land in the same coordinate space renderHud draws
        // in.
        int w = mc.getWindow().getGuiScaledWidth();
        int h = mc.getWindow().getGuiScaledHeight();

        List<Marker> out = new ArrayList<>();
        for (Target t : targets) {
            Entity e = t.entity();
            double dx = Mth.lerp(pt, e.xo, e.getX()) - cam.x;
            double dy = Mth.lerp(pt, e.yo, e.getY()) - cam.y;
            double dz = Mth.lerp(pt, e.zo, e.getZ()) - cam.z;
            float[] feet = project(view, proj, dx, dy, dz, w, h);
            float[] top = project(view, proj, dx, dy + e.getBbHeight(), dz, w, h);
            float[] center = project(view, proj, dx, dy + e.getBbHeight() * 0.5, dz, w, h);
            // A target is dropped only when its centre is behind the camera; feet or top may still
            // be missing.
            if (center == null) continue;
            // Radius is 0.45 of the projected height: feet at y 200 and top at y 120 give 80 ×
            // 0.45 = 36 pixels; if either end is behind the camera it falls back to 6.
            float radius = (feet != null && top != null) ? Math.abs(feet[1] - top[1]) * 0.45f : 6f;
            // Keeps discs readable far away and bounded up close: a raw 80 becomes 48.
            radius = Mth.clamp(radius, 3f, 48f);
            int alpha = 0xA0;
            // Channels in 0..1 become bytes: the default 0.35, 1.0, 0.45 gives 89, 255, 114, i.e.
            // 0xA059FF72.
            int argb = (alpha << 24) | (Mth.floor(t.r() * 255) << 16)
                    | (Mth.floor(t.g() * 255) << 8) | Mth.floor(t.b() * 255);
            out.add(new Marker(center[0], center[1], radius, argb));
        }
        markers = out;
    }

    /** Project a camera-relative offset to GUI pixels; null when behind the camera (w <= 0.05). */
    private static float[] project(Matrix4f view, Matrix4f proj, double dx, double dy, double dz, int w, int h) {
        Vector4f v = new Vector4f((float) dx, (float) dy, (float) dz, 1f);
        view.transform(v);
        proj.transform(v);
        // A clip-space w near or below zero means the point is at or behind the camera, where the
        // divide would flip or explode.
        if (v.w() <= 0.05f) return null;
        float nx = v.x() / v.w(), ny = v.y() / v.w();
        // Maps normalized -1..1 to 0..w and 0..h, flipping y because GUI y grows downward; nx = ny
        // = 0 lands at the screen centre. Points off screen are kept.
        return new float[]{ (nx * 0.5f + 0.5f) * w, (1f - (ny * 0.5f + 0.5f)) * h };
    }

    // ---- HUD pass: paint ----

    public static void renderHud(GuiGraphics gui) {
        if (!active) return;
        Minecraft mc = Minecraft.getInstance();
        // Hiding the GUI suppresses the dim as well as the markers.
        if (mc.player == null || mc.options.hideGui) return;
        // Dim the screen so the markers stand out.
        gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), DIM);
        for (Marker m : markers) {
            disc(gui, m.x(), m.y(), m.radius(), m.argb());
            // Same colour as the disc but with alpha forced to 0xF0, so the outline is more opaque
            // than the 0xA0 fill.
            ring(gui, m.x(), m.y(), m.radius(), (m.argb() & 0x00FFFFFF) | 0xF0000000);
        }
    }

    /** A filled circle drawn as one fill per pixel row. */
    private static void disc(GuiGraphics gui, float cx, float cy, float r, int argb) {
        // Rows are sampled at their centres: with r = 5 and dy = 3.5, half = 25 − 12.25 = 12.75,
        // giving a half-width of about 3.57.
        int top = Mth.floor(cy - r);
        int bottom = Mth.ceil(cy + r);
        for (int y = top; y <= bottom; y++) {
            float dy = (y + 0.5f) - cy;
            float half = r * r - dy * dy;
            if (half <= 0f) continue;
            float hw = (float) Math.sqrt(half);
            gui.fill(Math.round(cx - hw), y, Math.round(cx + hw), y + 1, argb);
        }
    }

    private static void ring(GuiGraphics gui, float cx, float cy, float r, int argb) {
        // Four dots per pixel of radius, at least 12: r = 3 gives 12, r = 48 gives 192.
        int steps = Math.max(12, (int) (r * 4f));
        for (int i = 0; i < steps; i++) {
            double a = Math.PI * 2.0 * i / steps;
            int px = Math.round(cx + (float) Math.cos(a) * r);
            int py = Math.round(cy + (float) Math.sin(a) * r);
            gui.fill(px, py, px + 1, py + 1, argb);
        }
    }

    // ---- target selection ----

    private record Target(Entity entity, float r, float g, float b) {}

    private static void collectPerception(Player viewer, List<Target> out) {
        // A bound ghost outside the free realm perceives around its anchor within its bind radius;
        // everyone else perceives around themselves.
        Optional<SupernaturalRaceInstance> hosted = GhostUtil.getGhostInstance(viewer);
        Vec3 center;
        double radius;
        // The anchor case needs all four conditions; otherwise perception centres on the viewer.
        if (hosted.isPresent() && !GhostUtil.isInFreeRealm(viewer)
                && GhostData.getBindRadius(hosted.get()) > 0
                && GhostData.getAnchorPos(hosted.get()) != null) {
            BlockPos anchor = GhostData.getAnchorPos(hosted.get());
            center = Vec3.atCenterOf(anchor);
            radius = GhostData.getBindRadius(hosted.get());
        } else {
            center = viewer.position();
            radius = RaceUtil.isDemonRace(viewer)
                    ? 64.0 : NON_GHOST_RADIUS;
        }
        // Compared against horizontal distance only, so height within the query box never excludes
        // a target.
        double r2 = radius * radius;
        // The query box is the viewer's box moved to the perception centre, with a margin of at
        // least 36 blocks.
        AABB box = viewer.getBoundingBox().move(center.subtract(viewer.position())).inflate(Math.max(radius, 32.0) + 4.0);
        for (LivingEntity e : viewer.level().getEntitiesOfClass(LivingEntity.class, box, le -> le != viewer && le.isAlive())) {
            double dx = e.getX() - center.x, dz = e.getZ() - center.z;
            if (dx * dx + dz * dz > r2) continue;
            // Spectating players are never marked.
            if (e instanceof Player p && p.isSpectator()) continue;
            float r = 0.35f, g = 1.0f, b = 0.45f; // default: a plain living body
            // A non-empty soul type selects the occupant's colour: angel gives 1.0, 0.85, 0.25;
            // demon gives 1.0, 0.2, 0.2; any other gives 0.4, 0.6, 1.0.
            String possessed = WaywardAstral.possessorSoulType(e);
            if (!possessed.isEmpty()) {
                // Possessed bodies take their occupant's color.
                r = switch (possessed) {
                    case "angel" -> 1.0f; case "demon" -> 1.0f; default -> 0.4f;
                };
                g = possessed.equals("angel") ? 0.85f : (possessed.equals("demon") ? 0.2f : 0.6f);
                b = switch (possessed) {
                    case "angel" -> 0.25f; case "demon" -> 0.2f; default -> 1.0f;
                };
            } else if (AstralAPI.isAstral(e)) {
                r = 0.3f; g = 0.9f; b = 1.0f;
            }
            out.add(new Target(e, r, g, b));
        }
    }

    private static void collectSniff(Player viewer, List<Target> out) {
        // 60 squared is 3600, compared against squared 3D distance.
        double r2 = SNIFF_RADIUS * SNIFF_RADIUS;
        AABB box = viewer.getBoundingBox().inflate(SNIFF_RADIUS);
        for (LivingEntity e : viewer.level().getEntitiesOfClass(LivingEntity.class, box, le -> le != viewer && le.isAlive())) {
            if (viewer.distanceToSqr(e) > r2) continue;
            // Sniffing never marks astral entities or those under scent blocking.
            if (AstralAPI.isAstral(e)) continue;
            if (e instanceof Player p && p.isSpectator()) continue;
            if (e.hasEffect(WaywardEffects.SCENT_BLOCKING)) continue;
            // Skip if already marked by perception (avoid duplicate discs).
            boolean dup = false;
            // A linear scan of the list so far; perception targets come first, so their colour
            // wins.
            for (Target t : out) if (t.entity() == e) { dup = true; break; }
            if (!dup) out.add(new Target(e, 1.0f, 0.6f, 0.15f));
        }
    }
}
