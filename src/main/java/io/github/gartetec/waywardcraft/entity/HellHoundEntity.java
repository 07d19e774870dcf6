package io.github.gartetec.waywardcraft.entity;

import io.github.gartetec.waywardcraft.deal.DealSystem;
import io.github.gartetec.waywardcraft.entity.ai.Relentless;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A wolf who is not a wolf: it never eats, never mates, and leashes to its quarry at 40 blocks -- climbing
 * walls to reach them and now and then tearing up salt lines around it. Once the debt it hunts for no longer
 * stands, it simply stops existing.
 */
public class HellHoundEntity extends Wolf {
    /** Keeps the chunks around a hunting hound loaded. */
    public static final TicketType<Integer> TICKET = TicketType.create(
            "waywardcraft_hell_hound", Integer::compareTo, 60);

    private static final double LEASH = 40.0;

    @Nullable
    private UUID quarry;
    /** The deal this hound serves. */
    private int dealId;
    private boolean climbing;
    private final Relentless.State pursuit = new Relentless.State();

    /**
     * Who summoned this hound; null for a deal hound. A summoned hound fades after {@link #life} ticks or
     * once its quarry is gone.
     */
    @Nullable
    private UUID summoner;
    /**
     * Ticks left for a summoned hound, counted down once per tick. It is saved so the countdown
     * survives a reload.
     */
    private int life;

    public HellHoundEntity(EntityType<? extends Wolf> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        this.xpReward = 20;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Wolf.createAttributes()
                .add(Attributes.MAX_HEALTH, 80.0)
                .add(Attributes.ATTACK_DAMAGE, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.38)
                .add(Attributes.FOLLOW_RANGE, 128.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void registerGoals() {
        // Wolf's own goals are not registered here, so it never sits, follows an owner or begs.
        // Targets are set by hand each tick.
        goalSelector.addGoal(1, new FloatGoal(this));
        goalSelector.addGoal(3, new LeapAtTargetGoal(this, 0.45f));
        goalSelector.addGoal(4, new MeleeAttackGoal(this, 1.4, true));
    }

    /** Tag this hound to its quarry and deal. */
    public void hunt(ServerPlayer quarry, int dealId) {
        this.quarry = quarry.getUUID();
        this.dealId = dealId;
        setTarget(quarry);
    }

    /** Makes this a summoned hound that hunts {@code quarry} for {@code life} ticks. */
    public void serve(LivingEntity summoner, LivingEntity quarry, int life) {
        serve(summoner.getUUID(), quarry, life);
    }

    /** Same, keyed by the summoner's UUID. */
    public void serve(UUID summoner, LivingEntity quarry, int life) {
        this.summoner = summoner;
        this.quarry = quarry.getUUID();
        this.life = life;
        setTarget(quarry);
    }

    @Nullable public UUID getSummoner() { return summoner; }
    @Nullable public UUID getQuarry() { return quarry; }
    public int getDealId() { return dealId; }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs on the server only.
        if (!(level() instanceof ServerLevel level)) return;

        // Now and then, tear up salt lines right around it.
        if (tickCount % 20 == 0 && random.nextFloat() < 0.01f) {
            boolean broke = false;
            for (BlockPos p : BlockPos.betweenClosed(blockPosition().offset(-1, -1, -1), blockPosition().offset(1, 1, 1))) {
                if (level.getBlockState(p).is(WaywardBlocks.SALT_LINE.get())) {
                    level.destroyBlock(p, false);
                    broke = true;
                }
            }
            if (broke) {
                level.playSound(null, blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 1.5f, 0.4f);
            }
        }

        // Summoned hounds skip the debt check, the leash, the salt stop and the chunk tickets
        // below.
        if (summoner != null) {
            serveTick(level);
            return;
        }

        // An offline quarry gives null here, so logging out makes the hound vanish at once.
        ServerPlayer target = quarry == null ? null : level.getServer().getPlayerList().getPlayer(quarry);
        // Vanishes once the quarry is gone, dead or spectating, or the debt no longer stands.
        boolean stillDue = target != null && target.isAlive() && !target.isSpectator()
                && DealSystem.stillOwed(
                        level.getServer(), dealId, quarry);
        if (!stillDue) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(), 12, 0.3, 0.3, 0.3, 0.02);
            discard();
            return;
        }

        // It is moved near the quarry instead of pathing, and does nothing else this tick.
        if (target.level() != level || distanceTo(target) > LEASH) {
            // Snapped its leash: find them wherever they are.
            DealSystem.placeNear(this, target);
            return;
        }

        setTarget(target);
        // Anger is refreshed every tick while it hunts.
        setRemainingPersistentAngerTime(400);
        setPersistentAngerTarget(target.getUUID());

        // Climbs any wall it runs into, unless salt lies ahead.
        BlockPos ahead = BlockPos.containing(position().add(getDeltaMovement().normalize().scale(0.8)));
        boolean saltAhead = SaltWardUtil.isSaltBlock(level, ahead) || SaltWardUtil.isSaltBlock(level, ahead.below());
        climbing = horizontalCollision && !saltAhead;

        // A salt line between them only stops it within 16 blocks; farther off it keeps closing
        // in.
        if (distanceTo(target) < 16.0 && SaltWardUtil.isSaltBetween(level, blockPosition(), target.blockPosition())) {
            // Behind a salt line it can only growl.
            getNavigation().stop();
            if (tickCount % 40 == 0) {
                level.playSound(null, blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 1.2f, 0.6f);
            }
        } else {
            if (tickCount % 10 == 0) {
                getNavigation().moveTo(target, 1.3);
            }
            Relentless.tick(this, target, pursuit, false);
        }

        // Keep the chunks around it loaded.
        if (tickCount % 20 == 0) {
            // The ticket type times out after 60 ticks, so renewing every 20 keeps the area loaded
            // while it hunts. The area is released about 60 ticks after the hound stops or
            // vanishes.
            level.getChunkSource().addRegionTicket(TICKET, new ChunkPos(blockPosition()), 2, getId());
        }
        if (tickCount % 8 == 0) {
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.1, getZ(), 3, 0.25, 0.05, 0.25, 0.0);
        }
        if (tickCount % 60 == 0 && random.nextFloat() < 0.5f) {
            level.playSound(null, blockPosition(), SoundEvents.WOLF_GROWL, SoundSource.HOSTILE, 1.5f, 0.5f);
        }
    }

    /** Summoned hound: chase the quarry with no leash until it dies or the hound's time runs out. */
    private void serveTick(ServerLevel level) {
        Entity e = quarry == null ? null : level.getEntity(quarry);
        // Pre-decrement: a life of N allows N ticks. The quarry is only looked up in this level,
        // so a quarry in another dimension also ends the summons.
        if (--life <= 0 || !(e instanceof LivingEntity target) || !target.isAlive()) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(), 12, 0.3, 0.3, 0.3, 0.02);
            discard();
            return;
        }
        setTarget(target);
        setRemainingPersistentAngerTime(100);
        // A summoned hound climbs even when salt lies ahead.
        climbing = horizontalCollision;
        if (tickCount % 10 == 0) {
            getNavigation().moveTo(target, 1.3);
        }
        Relentless.tick(this, target, pursuit, false);
        if (tickCount % 8 == 0) {
            level.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.1, getZ(), 3, 0.25, 0.05, 0.25, 0.0);
        }
    }

    // Climbs while pressed against a wall.
    @Override
    public boolean onClimbable() { return climbing || super.onClimbable(); }

    /**
     * Climbing makes falls routine, so it never takes fall damage.
     */
    @Override
    public boolean causeFallDamage(float f, float m, DamageSource s) { return false; }

    @Override
    public boolean canAttack(LivingEntity target) {
        // Only its quarry; a deal hound only ever hunts a player.
        if (summoner != null) return target.getUUID().equals(quarry) && super.canAttack(target);
        return target instanceof Player && target.getUUID().equals(quarry)
                && super.canAttack(target);
    }

    @Override
    public InteractionResult mobInteract(Player player,
                                         InteractionHand hand) {
        // PASS skips Wolf's taming and feeding handling.
        return InteractionResult.PASS; // it can never be tamed
    }

    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public boolean canMate(Animal other) { return false; }
    @Override @Nullable public Wolf getBreedOffspring(ServerLevel level, AgeableMob other) { return null; }
    @Override public boolean removeWhenFarAway(double d) { return false; }

    protected SoundEvent getAmbientSound() { return SoundEvents.WOLF_GROWL; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (quarry != null) tag.putUUID("Quarry", quarry);
        tag.putInt("DealId", dealId);
        if (summoner != null) tag.putUUID("Summoner", summoner);
        tag.putInt("Life", life);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys leave the field as it was; the getInt reads give 0 when absent.
        if (tag.hasUUID("Quarry")) quarry = tag.getUUID("Quarry");
        dealId = tag.getInt("DealId");
        if (tag.hasUUID("Summoner")) summoner = tag.getUUID("Summoner");
        life = tag.getInt("Life");
    }

    /** A place a body fits: solid footing, room to stand, outside salt, dry. */
    public static boolean canStand(ServerLevel level, Vec3 at, EntityType<?> type) {
        BlockPos p = BlockPos.containing(at);
        // Nothing with a collision shape underneath means nothing to stand on.
        if (level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) return false;
        if (SaltWardUtil.isSaltBlock(level, p) || SaltWardUtil.isSaltBlock(level, p.below())) return false;
        return level.noCollision(type.getDimensions().makeBoundingBox(at))
                && !level.containsAnyLiquid(type.getDimensions().makeBoundingBox(at));
    }
}
