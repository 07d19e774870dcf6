// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.AbstractHorse: only what WaywardCraft uses.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** An adult horse with no rider takes the player on its back, as the host's does. */
    @Override
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        if (isVehicle() || isBaby()) return super.mobInteract(player, hand);
        doPlayerRide(player);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    protected void doPlayerRide(net.minecraft.world.entity.player.Player player) {
        if (!level().isClientSide) {
            player.setYRot(getYRot());
            player.setXRot(getXRot());
            player.startRiding(this);
        }
    }
}
