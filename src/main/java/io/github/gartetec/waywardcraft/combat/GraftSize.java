package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.waywardcraft.client.ClientBodyParts;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.flesh.PartShapes;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityEvent;

/**
 * <b>A body is as tall as her legs are long.</b> Grafted legs that are longer
 * than native ones raise the entity's hitbox height; grafted arms add reach.
 * Constructs carry their own height and reach.
 */
public final class GraftSize {
    private GraftSize() {}
    public static void init() { NeoForge.EVENT_BUS.register(GraftSize.class); }

    /** The grafted parts an entity carries — the client's copy on the client,
     *  the server's body state otherwise. */
    private static Map<BodyPart, LimbSource> grafts(Entity e) {
        if (e.level().isClientSide()) return ClientBodyParts.grafts(e.getId());
        BodyHealth h = e instanceof LivingEntity le ? BodyParts.peek(le) : null;
        return h == null ? Map.of() : h.grafts();
    }

    /** Extra body height in blocks from the longer grafted leg, or a construct's
     *  own raise; 0 when nothing grows her. */
    public static float extraHeight(Entity e) {
        if (e instanceof ConstructEntity c) return c.raise();
        var grafts = grafts(e);
        // extraReach has no early return of its own; an empty map just leaves px at 0.
        if (grafts.isEmpty()) return 0f;
        float px = 0f;
        for (BodyPart leg : new BodyPart[] { BodyPart.RIGHT_LEG, BodyPart.LEFT_LEG }) {
            LimbSource src = grafts.get(leg);
            if (src != null) px = Math.max(px, PartShapes.extraLegLength(src));
        }
        // Lengths are in pixels, at 16 per block. For example, 4 px gives 0.25 blocks.
        return px / 16f;
    }

    /** Extra arm length in blocks from the longer grafted arm, or a construct's
     *  own extra reach. */
    public static float extraReach(Entity e) {
        if (e instanceof ConstructEntity c) return c.extraReach();
        var grafts = grafts(e);
        float px = 0f;
        for (BodyPart arm : new BodyPart[] { BodyPart.RIGHT_ARM, BodyPart.LEFT_ARM }) {
            LimbSource src = grafts.get(arm);
            if (src != null) px = Math.max(px, PartShapes.extraArmLength(src));
        }
        return px / 16f;
    }

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        Entity e = event.getEntity();
        // Sleeping, gliding, spin-attack and dying poses are left alone.
        if (!(e instanceof LivingEntity) || e.level() == null) return;
        Pose pose = event.getPose();
        if (pose == Pose.SLEEPING || pose == Pose.FALL_FLYING
                || pose == Pose.SPIN_ATTACK || pose == Pose.DYING) return;
        // A construct carries her own factor; anyone else derives it from grafted legs.
        float factor;
        if (e instanceof ConstructEntity c) {
            factor = c.heightFactor();
            // A factor within 0.001 of 1 counts as unscaled.
            if (Math.abs(factor - 1f) < 0.001f) return;
        } else {
            float extra = extraHeight(e);
            if (extra <= 0f) return;
            // The height gain is taken against 1.8. For example, extra 0.45 gives a factor of
            // 1.25, so a height of 1.8 becomes 2.25.
            factor = 1f + extra / 1.8f;
        }
        EntityDimensions size = event.getNewSize();
        // Only the height is scaled; the width stays the same.
        event.setNewSize(size.scale(1.0f, factor));
    }
}
