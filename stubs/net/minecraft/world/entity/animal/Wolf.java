// Stand-in for Minecraft's net.minecraft.world.entity.animal.Wolf: only what WaywardCraft uses.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Wolf extends TamableAnimal implements NeutralMob {
    private int remainingPersistentAngerTime;
    @Nullable private UUID persistentAngerTarget;

    public Wolf(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.MAX_HEALTH, 8.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    /**
     * Minecraft's wolf also has goals to sit when ordered, follow its owner and defend it; this
     * stub has none of those.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(4, new LeapAtTargetGoal(this, 0.4F));
        goalSelector.addGoal(5, new MeleeAttackGoal(this, 1.0, true));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 1.0));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
        targetSelector.addGoal(3, new HurtByTargetGoal(this));
    }

    /**
     * Always false here, while Minecraft's wolf takes meat as food.
     */
    @Override
    public boolean isFood(ItemStack stack) { return false; }

    @Override
    public int getRemainingPersistentAngerTime() { return remainingPersistentAngerTime; }

    @Override
    public void setRemainingPersistentAngerTime(int ticks) { this.remainingPersistentAngerTime = ticks; }

    @Nullable
    @Override
    public UUID getPersistentAngerTarget() { return persistentAngerTarget; }

    @Override
    public void setPersistentAngerTarget(@Nullable UUID target) { this.persistentAngerTarget = target; }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide && remainingPersistentAngerTime > 0 && --remainingPersistentAngerTime == 0) {
            persistentAngerTarget = null;
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Taming, as the host's wolf does: a bone is used up, and one try in three takes.
        ItemStack stack = player.getItemInHand(hand);
        if (!level().isClientSide && !isTame() && stack.is(net.minecraft.world.item.Items.BONE) && remainingPersistentAngerTime <= 0) {
            stack.consume(1, player);
            if (random.nextInt(3) == 0) {
                setTame(true, true);
                setOwnerUUID(player.getUUID());
                setOrderedToSit(true);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /**
     * Minecraft's wolf gives a puppy here; this stub never breeds one.
     */
    @Nullable
    @Override
    public Wolf getBreedOffspring(ServerLevel level, AgeableMob other) {
        return null;
    }
}
