/*
 * Hooks dropped item entities in three ways. Bound stacks lose fire immunity. Protected stacks
 * ignore cactus damage. On the server, fire releases the ghost tied to a haunted item or to
 * remains. Both hurt injections run at HEAD and cancel with a return value. The cactus one returns
 * false so nothing is damaged. The fire one returns true after discarding the entity and handing
 * the ghost to VengefulGhosts or RemainsHelper. The isProtected helper decides which stacks cactus
 * spares.
 */
package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.bounditem.BoundItemTracker;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {

    //bound items dropped in the world are never fire immune
    @Inject(method = "fireImmune()Z", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$cursedNotFireImmune(CallbackInfoReturnable<Boolean> cir) {
        ItemStack stack = ((ItemEntity)(Object)this).getItem();
        if(stack.isEmpty()){ return; }

        // Forcing false overrides vanilla immunity even for items that are normally fire immune,
        // so bound stacks burn in fire and lava.
        if(BoundItemTracker.isBound(stack)){ cir.setReturnValue(false); }
    }

    //protected items aren't destroyed by cactus
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$cactusInvincible(DamageSource source, float amount,
                                               CallbackInfoReturnable<Boolean> cir) {
        // Only cactus damage is intercepted. Returning false cancels hurt, so the item takes no
        // damage and survives.
        if (!source.is(DamageTypes.CACTUS)) return;
        ItemStack stack = ((ItemEntity)(Object)this).getItem();
        if(stack.isEmpty()){ return; }

        if (waywardcraft$isProtected(stack)) {
            cir.setReturnValue(false);
        }
    }

    //haunted items and remains release their ghost when burnt
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$remainsBurn(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (!source.is(DamageTypeTags.IS_FIRE)) return;
        ItemEntity self = (ItemEntity) (Object) this;
        // Client copies and already-removed entities are skipped, so a discarded item cannot
        // release its ghost a second time.
        if (self.level().isClientSide() || self.isRemoved()) return;

        ItemStack stack = self.getItem();
        if (stack.isEmpty()) return;

        //burning a haunted item frees the ghost haunting it
        java.util.UUID haunter = VengefulGhosts.hauntedBy(stack);
        // Haunting is checked before remains, so a stack that is both is handled only as haunted.
        if (haunter != null) {
            self.discard();
            VengefulGhosts.burnt(self.getServer(), haunter);
            // Returning true reports the hit as taken and skips vanilla hurt, since the entity is
            // already discarded.
            cir.setReturnValue(true);
            return;
        }

        RemainsComponent remains = FleshItems.deathOf(stack);
        // Stacks with no remains data, or remains with no owner UUID, fall through to ordinary
        // fire damage.
        if (remains == null || remains.ownerUuid() == null) return;

        // The server is read before discard, then handed to routeGhost together with the remains.
        net.minecraft.server.MinecraftServer server = self.getServer();
        //remove the item before routing the ghost
        self.discard();
        RemainsHelper.routeGhost(server, remains);
        cir.setReturnValue(true);
    }


    @Unique
    private boolean waywardcraft$isProtected(ItemStack stack) {
        // A stack is protected if any of these holds: it is bound, it is a remains item, it is a
        // skull carrying death data, or it is spiritbound. The spiritbound check uses the item's
        // level registry access.
        if (BoundItemTracker.isBound(stack)) return true;
        if (stack.is(WaywardItems.REMAINS_ITEM.get())) return true;
        if (stack.is(WaywardItems.SKULL.get()) && FleshItems.deathOf(stack) != null) return true;
        return WaywardEnchantments.isSpiritbound(stack, ((ItemEntity)(Object)this).level().registryAccess());
    }
}
