/*
 * Offers a magic-category ability that cannot be bound, toggled or ticked. Pressing it only sends
 * the player the command syntax for the long-range teleport spell. It spends and moves nothing
 * itself.
 */
package io.github.gartetec.waywardcraft.races.magic;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** Not bindable; pressing it only tells the player how to cast the spell by command. */
public class LongRangeTeleportAbility extends SupernaturalAbility {

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    @Override
    public int getModes(SupernaturalAbilityInstance instance) {
        return 1;
    }

    @Override
    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Being non-toggleable means the only thing this ability ever does is the single press
        // handled below.
        return false;
    }

    @Override
    public boolean isBindable() {
        return false;
    }

    @Override
    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return false;
    }

    @Override
    // Use it with: /waywardcraft spell long_teleport <x> <y> <z>
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The early return on the client means only the server-side call sends the message.
        if (entity.level().isClientSide()) return;
        // The grace and energy costs appear only in this text; this class neither checks nor
        // spends them.
        entity.sendSystemMessage(Component.literal(
                "Long-range teleport is spoken: /waywardcraft spell long_teleport <x> <y> <z>"
              + " (20 grace for an angel, 20 energy otherwise)."));
    }
}
