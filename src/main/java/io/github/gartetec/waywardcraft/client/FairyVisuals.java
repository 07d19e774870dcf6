package io.github.gartetec.waywardcraft.client;

import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.client.vfx.WaywardFX;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side fairy visuals: hides fairies from viewers who can't see them,
 * and shows each Tink as a small orb of light instead of its model.
 */
public final class FairyVisuals {

    private FairyVisuals() {}

    /** Uniform scale for the Tink's orb effect. */
    private static final float TINK_ORB_SCALE = 0.1f;

    public static void init() {
        NeoForge.EVENT_BUS.addListener(FairyVisuals::onRenderLiving);
        NeoForge.EVENT_BUS.addListener(FairyVisuals::onTick);
    }

    /** The fairy kind carried by {@code e}, or {@code null} if it's not a fairy. */
    private static MonsterKind fairyKind(LivingEntity e) {
        MonsterRace m = MonsterUtil.monsterRace(e);
        return m != null && m.getKind().fairy() ? m.getKind() : null;
    }

    private static boolean visible(LivingEntity fairy) {
        LocalPlayer viewer = Minecraft.getInstance().player;
        // Hidden with no local player; otherwise a player always sees their own fairy form, and
        // spectators see every fairy.
        return viewer != null && (fairy == viewer || viewer.isSpectator() || AvalonSystem.canSeeFairies(viewer));
    }

    private static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        LivingEntity e = event.getEntity();
        MonsterKind kind = fairyKind(e);
        if (kind == null) return;
        // A Tink is shown only through its orb, and every fairy stays
        // hidden from those who can't see them.
        if (kind == MonsterKind.TINK || !visible(e)) event.setCanceled(true);
    }

    /**
     * Every 5 ticks, pins the {@code TINK_ORB} effect to each visible Tink
     * (but not to the local player's own head in first person) and stops it
     * on any entity that no longer qualifies. Without the fx library a vanilla
     * glow particle is spawned instead.
     */
    private static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Runs only every fifth game tick, and only while a level and a local player exist.
        if (mc.level == null || mc.player == null || mc.level.getGameTime() % 5 != 0) return;

        for (Entity entity : mc.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity e)) continue;
            boolean tink = fairyKind(e) == MonsterKind.TINK;
            // Read before the branch so the effect is stopped only on entities that actually have
            // it running.
            boolean looping = WaywardFX.isLooping(WaywardEffects.TINK_ORB, e);
            // In first person the orb would sit on the player's own camera.
            boolean ownFirstPerson = e == mc.player && mc.options.getCameraType().isFirstPerson();
            // A Tink that is hidden, invisible or the first-person player falls to the stop branch
            // below.
            if (tink && visible(e) && !e.isInvisible() && !ownFirstPerson) {
                if (!WaywardFX.isAvailable()) {
                    // No fx library: a faint vanilla glow so the Tink is still easy to spot.
                    mc.level.addParticle(ParticleTypes.GLOW, e.getX(), e.getY() + e.getBbHeight() * 0.5, e.getZ(), 0, 0.01, 0);
                    // Skips the looped effect; without the fx library a new glow particle appears
                    // on each pass instead.
                    continue;
                }
                // Started once and left running, so it is not restarted every fifth tick.
                if (!looping) {
                    // Half the bounding-box height puts the orb at the middle of the body.
                    WaywardFX.playLooped(WaywardEffects.TINK_ORB, e, e.getBbHeight() * 0.5f, WaywardFX.Rotate.NONE, TINK_ORB_SCALE, WaywardFX.OVERLAP_HALF);
                }
            } else if (looping) {
                WaywardFX.stop(WaywardEffects.TINK_ORB, e, true);
            }
        }
    }

}
