// Stand-in for Minecraft's net.minecraft.world.entity.monster.ZombieVillager: only what WaywardCraft uses.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import org.jetbrains.annotations.Nullable;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Monster {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    private int villagerConversionTime;
    @Nullable private UUID conversionStarter;

    /** A golden apple fed to a weakened zombie villager starts its cure. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.GOLDEN_APPLE)) return super.mobInteract(player, hand);
        if (!hasEffect(MobEffects.WEAKNESS)) return InteractionResult.CONSUME;
        stack.consume(1, player);
        // Minecraft's start also gives Strength and tells clients; this stub only clears Weakness.
        if (!level().isClientSide) startConverting(player.getUUID(), random.nextInt(2401) + 3600);
        return InteractionResult.SUCCESS;
    }

    public boolean isConverting() { return conversionStarter != null || villagerConversionTime > 0; }

    private void startConverting(@Nullable UUID starter, int time) {
        this.conversionStarter = starter;
        this.villagerConversionTime = time;
        removeEffect(MobEffects.WEAKNESS);
    }

    @Override
    public void tick() {
        // One tick is taken off each tick here; Minecraft counts faster near iron bars and beds.
        if (!level().isClientSide && isAlive() && villagerConversionTime > 0 && --villagerConversionTime <= 0
                && level() instanceof ServerLevel server) {
            finishConversion(server);
            return;
        }
        super.tick();
    }

    /** The cured zombie becomes a villager in its place; NeoForge's LivingConversionEvent.Post tells of it. */
    private void finishConversion(ServerLevel level) {
        // Only position, no-AI and name carry over here; Minecraft also keeps equipment, villager
        // data, gossips and trades, gives Nausea and credits the starting player.
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) return;
        villager.moveTo(getX(), getY(), getZ(), getYRot(), getXRot());
        villager.setNoAi(isNoAi());
        villager.setCustomName(getCustomName());
        level.addFreshEntity(villager);
        discard();
        NeoForge.EVENT_BUS.post(new LivingConversionEvent.Post(this, villager));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("ConversionTime", villagerConversionTime > 0 ? villagerConversionTime : -1);
        if (conversionStarter != null) tag.putUUID("ConversionPlayer", conversionStarter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("ConversionTime") && tag.getInt("ConversionTime") > -1) {
            startConverting(tag.hasUUID("ConversionPlayer") ? tag.getUUID("ConversionPlayer") : null, tag.getInt("ConversionTime"));
        }
    }
}
