package io.github.gartetec.waywardcraft.entity.human;

import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/** Wires the Human NPCs into the world — currently, finding them in villages. */
public final class HumanSystem {
    private HumanSystem() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(HumanSystem.class);
    }

    /**
     * Occasionally spawns one of our custom NPCs next to a vanilla villager spawned by a structure.
     * Only {@link MobSpawnType#STRUCTURE} spawns are touched, so villagers elsewhere get no company.
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // Only villagers are handled, whether spawning into a server level or a world-generation
        // region; anything else leaves the event untouched.
        if (!(event.getEntity() instanceof Villager villager)) return;
        ServerLevelAccessor level = event.getLevel();
        if (event.getSpawnType() != MobSpawnType.STRUCTURE) return;
        if (!WaywardConfig.humansEnabled()) return;
        // nextDouble is in [0, 1), so a chance of 0 never adds a Human and 1 or more always does.
        if (level.getRandom().nextDouble() >= WaywardConfig.humanVillageChance()) return;

        HumanRole role = HumanEntity.rollRole(level.getRandom());
        EntityType<HumanEntity> type = HumanEntity.typeFor(role, level.getRandom());
        HumanEntity human = type.create(level.getLevel());
        // With no entity from create, nothing is added and the villager spawns alone.
        if (human == null) return;

        // nextInt(3) - 1 is -1, 0 or 1 per axis, so the NPC lands in the 3x3 column around the
        // villager, possibly its own block, at the same Y.
        BlockPos at = villager.blockPosition().offset(level.getRandom().nextInt(3) - 1, 0, level.getRandom().nextInt(3) - 1);
        // Place it beside the villager with a random facing *before* finalizing, so the spawn is
        // finalized with the difficulty at that spot.
        human.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0f);
        human.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
        // Keep them home: never despawn.
        human.setPersistenceRequired();
        level.addFreshEntity(human);
    }

    /** True for any of our Human entity types. */
    public static boolean isHuman(EntityType<?> type) {
        // Identity check over each registered Human type; any type not in WaywardEntities.HUMANS
        // gives false.
        for (DeferredHolder<EntityType<?>, EntityType<HumanEntity>> h : WaywardEntities.HUMANS) {
            if (h.get() == type) return true;
        }
        return false;
    }
}
