package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.combat.BodyHealth;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * The shroud trade: a player with a <b>shroud in her offhand</b> kills an entity that can lose limbs
 * (not a player or human) → its remains drop as an item ({@link FleshItems#remains(FleshLayout, List)}),
 * and the shroud is consumed unless the player is in creative mode.
 */
public final class Shrouds {
    private Shrouds() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(Shrouds.class);
    }

    /**
     * LOW priority makes this run after normal-priority handlers. A handler that cancels the death
     * first stops the trade here.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead instanceof Player || dead instanceof HumanEntity) return;
        // The limb check keeps the trade to entities whose bodies track parts. Players and humans
        // are excluded above.
        if (dead.level().isClientSide() || !BodyParts.canLoseLimbs(dead)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;

        // Only the offhand is checked; a shroud held in the main hand does nothing.
        ItemStack shroud = killer.getOffhandItem();
        if (!shroud.is(WaywardItems.SHROUD.get())) return;
        // The shroud is used up before the remains are built. In creative mode it is kept.
        if (!killer.getAbilities().instabuild)
            shroud.shrink(1);

        BodyHealth bodyHealth = BodyParts.peek(dead);
        // With no body health recorded, the remains are treated as having a head.
        boolean headless = bodyHealth != null && bodyHealth.fatalPart == BodyPart.HEAD.ordinal();

        dead.spawnAtLocation(FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(dead, headless), Direction.NORTH, null, false), List.of()));
    }
}
