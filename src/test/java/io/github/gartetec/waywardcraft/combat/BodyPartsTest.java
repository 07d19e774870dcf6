package io.github.gartetec.waywardcraft.combat;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Body parts in a fight: a crushing blow takes a part off and it falls as flesh. */
class BodyPartsTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();
    private final ServerLevel level = player.serverLevel();

    @AfterEach
    void restore() {
        for (Entity e : level.getAllEntities()) if (e != player) e.discard();
    }

    @Test
    void aCrushingBlowSeversAPart() {
        Mob npc = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(level);
        npc.moveTo(0.5, 64, 3.5, 0, 0);
        level.addFreshEntity(npc);
        start.take();
        // The player aims at an arm, as the aim key does, so the blow can't land on the heart.
        io.github.gartetec.waywardcraft.combat.AimSystem.setAim(player, io.github.gartetec.waywardcraft.combat.BodyPart.LEFT_ARM);
        npc.hurt(player.damageSources().playerAttack(player), 1000.0F);
        io.github.gartetec.waywardcraft.combat.AimSystem.setAim(player, null);
        List<String> said = start.take();
        assertTrue(said.stream().anyMatch(m -> m.startsWith("You take " + npc.getName().getString() + "'s ")), "the attacker is told: " + said);
        boolean flesh = false;
        for (Entity e : level.getAllEntities()) {
            if (e instanceof ItemEntity item && (item.getItem().getItem() == WaywardItems.REMAINS_ITEM.get()
                    || item.getItem().getItem() instanceof io.github.gartetec.waywardcraft.item.LimbItem)) flesh = true;
        }
        assertTrue(flesh, "the part falls as flesh");
    }
}
