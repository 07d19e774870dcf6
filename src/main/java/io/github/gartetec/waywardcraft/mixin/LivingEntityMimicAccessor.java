/*
 * Accessor interface that Mixin applies to LivingEntity and fills in itself. Callers cast a
 * LivingEntity to it to read and write private animation and use state: swim amount and its
 * previous-tick value, fall-flying ticks and remaining item-use ticks. They can also read the last
 * hurt amount and flip bits of the living-entity flags field through the private setter.
 */
package io.github.gartetec.waywardcraft.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Read and write access to private {@link LivingEntity} animation state.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityMimicAccessor {
    @Accessor("swimAmount") float waywardcraft$getSwimAmount();

    @Accessor("swimAmount") void waywardcraft$setSwimAmount(float v);

    /**
     * swimAmountO is the previous tick's value. It has both a setter and a getter, just as
     * swimAmount does.
     */
    @Accessor("swimAmountO") void waywardcraft$setSwimAmountO(float v);

    @Accessor("swimAmountO") float waywardcraft$getSwimAmountO();

    @Accessor("fallFlyTicks") int waywardcraft$getFallFlyTicks();

    @Accessor("fallFlyTicks") void waywardcraft$setFallFlyTicks(int v);

    @Accessor("useItemRemaining") int waywardcraft$getUseItemRemaining();

    @Accessor("useItemRemaining") void waywardcraft$setUseItemRemaining(int v);

    /**
     * lastHurt is exposed for reading only; no setter is declared.
     */
    @Accessor("lastHurt") float waywardcraft$getLastHurt();

    /** The private bit twiddler: LIVING_ENTITY_FLAGS carries hand + riptide state. */
    @Invoker("setLivingEntityFlag") void waywardcraft$setLivingEntityFlag(int flag, boolean on);
}
