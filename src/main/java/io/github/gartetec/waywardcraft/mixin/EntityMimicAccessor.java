package io.github.gartetec.waywardcraft.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Write access to the private shared flags of {@link Entity}; flag 7 is fall flying (elytra). */
@Mixin(Entity.class)
public interface EntityMimicAccessor {
    @Invoker("setSharedFlag") void waywardcraft$setSharedFlag(int flag, boolean on);
}
