package io.github.gartetec.waywardcraft.morph;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.FlyingAnimal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * What a shape <em>does</em>: its dimensions, physics attributes and abilities, applied to the player.
 */
public final class ShapeTraits {

    private ShapeTraits() {
    }

    /**
     * Subscribes the shape event handlers.
     */
    public static void init() {
        // Registering the class rather than an instance subscribes only its static @SubscribeEvent
        // methods.
        NeoForge.EVENT_BUS.register(ShapeTraits.class);
    }

    /**
     * The player attributes a shape can change (see {@link #applyAttributes}). Modifier ids per attribute
     * are derived from the attribute and removed on unshape.
     */
    private static final List<Holder<Attribute>> PHYSICS = List.of(
            Attributes.STEP_HEIGHT,
            Attributes.JUMP_STRENGTH,
            Attributes.GRAVITY,
            Attributes.SAFE_FALL_DISTANCE);
    /** Modifier id for the creative flight grant. */
    private static final ResourceLocation FLIGHT_ID =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "shape/flight");

    /**
     * The physics modifier id for a shaped attribute - one id per attribute, namespaced under the mod.
     */
    private static ResourceLocation idFor(Holder<Attribute> attr) {
        // orElseThrow fails for a holder with no registry key. Every entry in PHYSICS is a
        // registered attribute.
        return ResourceLocation.fromNamespaceAndPath(
                "waywardcraft", "shape/" + attr.unwrapKey().orElseThrow().location().getPath());
    }

    /** Tolerance for "this shape has player-sized dimensions" (the player's own standing box: 1.8 / 0.6). */
    private static boolean personSized(EntityDimensions d) {
        // For example, a 1.9 by 0.7 box is within 0.25 and 0.15 of the player's box, so it counts
        // as person-sized and the player's own box is kept.
        return Math.abs(d.height() - 1.8f) <= 0.25f && Math.abs(d.width() - 0.6f) <= 0.15f;
    }

    /**
     * The shape the player is wearing, or {@code null} for their own body.
     */
    @Nullable
    public static LivingEntity shapeOf(Player player) {
        return player instanceof MimicShapeAccess access ? access.waywardcraft$getMimicShape() : null;
    }

    /**
     * The shape's standing dimensions to use for the player at {@code pose}, or {@code null} to keep the
     * player's own box (no shape, sleeping, dying, or a player-sized shape).
     */
    @Nullable
    public static EntityDimensions dimensions(Player player, Pose pose) {
        LivingEntity shape = shapeOf(player);
        // Sleeping and dying keep the player's own box.
        if (shape == null || pose == Pose.SLEEPING || pose == Pose.DYING) return null;
        // The standing box is used for every other pose, so crouching or swimming does not shrink
        // a shaped player.
        EntityDimensions d = shape.getDimensions(Pose.STANDING);
        return personSized(d) ? null : d;
    }

    /**
     * Re-derives every player-attribute modifier for the current shape: first strip all shape-owned
     * modifiers, then add the difference between the shape's and the player's base values.
     *
     * <p><b>Server-side only.</b></p>
     *
     * @param shape the shape the player now wears, or {@code null} for their own body
     */
    public static void applyAttributes(Player player, @Nullable LivingEntity shape) {
        // These modifiers are transient, so they are never written with the player's saved data.
        if (player.level().isClientSide()) return;

        for (Holder<Attribute> attr : PHYSICS) {
            AttributeInstance mine = player.getAttribute(attr);
            if (mine == null) continue;
            ResourceLocation id = idFor(attr);
            // Removing first keeps repeated calls from stacking. It also avoids the failure that
            // adding a second modifier with the same id causes. With no shape, this removal is the
            // whole unshape.
            mine.removeModifier(id); // strip first
            if (shape == null) continue;
            AttributeInstance theirs = shape.getAttribute(attr);
            if (theirs == null) continue;
            // Adding the difference makes the player's base plus the modifier equal the shape's
            // base. For example, a shape step height of 1.0 against a player base of 0.6 adds 0.4.
            double delta = theirs.getBaseValue() - mine.getBaseValue();
            // Near-zero differences add no modifier, so a same-valued shape leaves the attribute
            // untouched.
            if (Math.abs(delta) > 0.0001) {
                mine.addTransientModifier(new AttributeModifier(
                        id, delta, AttributeModifier.Operation.ADD_VALUE));
            }
        }

        AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
        if (flight != null) {
            flight.removeModifier(FLIGHT_ID);
            if (shape != null && flies(shape)) {
                flight.addTransientModifier(new AttributeModifier(
                        FLIGHT_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
            } else if (player instanceof ServerPlayer sp && !sp.getAbilities().mayfly && sp.getAbilities().flying) {
                sp.getAbilities().flying = false; // end a flight the player is no longer allowed
                sp.onUpdateAbilities();
            }
        }
    }

    /** Whether a shape is a flyer and grants creative flight. */
    public static boolean flies(LivingEntity shape) {
        return shape instanceof FlyingAnimal
                || shape instanceof FlyingMob
                || shape instanceof Bat
                || shape instanceof Blaze
                || shape instanceof Vex
                || shape instanceof Allay
                || shape instanceof WitherBoss;
    }

    /** Whether a shape falls slowly with a flutter. */
    public static boolean flutters(LivingEntity shape) {
        return shape instanceof Chicken;
    }

    /** Whether a shape climbs walls. */
    public static boolean climbs(LivingEntity shape) {
        return shape instanceof Spider;
    }

    /** Per-tick abilities the attribute modifiers above cannot express. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        LivingEntity shape = shapeOf(player);
        if (shape == null) return;

        // A fluttering shape slows its descent and takes no fall damage.
        if (flutters(shape) && !player.onGround() && !player.getAbilities().flying) {
            Vec3 v = player.getDeltaMovement();
            if (v.y < 0) player.setDeltaMovement(v.multiply(1, 0.6, 1));
            // Fall distance is reset every airborne tick, so landing after a flutter deals no
            // damage even without the fall handler.
            player.resetFallDistance();
        }

        // Fire and air are server state, so the client stops here.
        if (player.level().isClientSide()) return;
        if (shape.fireImmune() && player.isOnFire()) player.clearFire();
        if (shape.canBreatheUnderwater() && player.getAirSupply() < player.getMaxAirSupply())
            player.setAirSupply(player.getMaxAirSupply());
    }

    /** No fall damage for fluttering or flying shapes. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof Player player) {
            LivingEntity shape = shapeOf(player);
            // Canceling the whole event removes fall damage for flyers, not only while they are
            // flying.
            if (shape != null && (flutters(shape) || flies(shape))) event.setCanceled(true);
        }
    }

    /**
     * Fire-immune shapes cancel incoming damage tagged {@code is_fire}.
     */
    @SubscribeEvent
    public static void onHurt(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            LivingEntity shape = shapeOf(player);
            // Only damage tagged is_fire is cancelled. Other damage still reaches a fire-immune
            // shape.
            if (shape != null && shape.fireImmune()
                    && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                event.setCanceled(true);
            }
        }
    }
}
