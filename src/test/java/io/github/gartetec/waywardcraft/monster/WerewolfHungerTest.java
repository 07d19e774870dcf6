/*
 * Checks the werewolf bite's hunger: a player under it who kills a humanlike mob gets its heart, a
 * reminder comes on a fixed tick cycle, and the hunger runs out with a message unless the player
 * has already turned. heartsOfKilled spawns a mob, kills it with one torso blow and collects
 * hearts lying nearby. The reset clears aim, effects, items and health, and discards every
 * non-player entity within eight blocks so hearts from one kill are not counted in the next.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.item.HeartItem;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The werewolf bite's hunger: an infected killer wants the heart, is reminded, and the hunger fades. */
class WerewolfHungerTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        // Clears the aim that heartsOfKilled sets so later tests aim nowhere.
        AimSystem.setAim(p, null);
        p.removeAllEffects();
        p.getInventory().clearContent();
        p.setHealth(p.getMaxHealth());
        s.server.overworld().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(8), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        s.take();
    }

    /** Hearts lying by what the player just killed (blows land on the body, taking no limb). */
    List<ItemStack> heartsOfKilled(EntityType<? extends Mob> type) {
        Mob m = type.create(p.level());
        m.moveTo(p.getX() + 1, p.getY(), p.getZ());
        // With AI off the mob stays put, so its drops fall where the search box looks.
        m.setNoAi(true);
        p.level().addFreshEntity(m);
        AimSystem.setAim(p, BodyPart.TORSO);
        // Damage equal to the mob's maximum health is meant to kill it in one blow, and aiming at
        // the torso keeps it from cutting off a limb.
        m.hurt(p.damageSources().playerAttack(p), m.getMaxHealth());
        return p.level().getEntitiesOfClass(ItemEntity.class, m.getBoundingBox().inflate(2)).stream()
                .map(ItemEntity::getItem).filter(i -> i.is(WaywardItems.HEART.get())).toList();
    }

    @Test
    void anInfectedKillerTearsOutAPersonsHeart() {
        assertEquals(List.of(), heartsOfKilled(WaywardEntities.HUMAN_AMAZON.get())); // not yet bitten

        p.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, 2000));
        // A zombie villager yields no heart even while the hunger is active.
        assertEquals(List.of(), heartsOfKilled(EntityType.ZOMBIE_VILLAGER)); // no person
        List<ItemStack> hearts = heartsOfKilled(WaywardEntities.HUMAN_AMAZON.get());
        assertEquals(1, hearts.size());
        assertTrue(HeartItem.component(hearts.get(0)).humanlike());
        assertTrue(s.take().contains("The heart. You want the heart."));
    }

    @Test
    void theHungerWhispersAndThenFades() {
        p.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, 3000));
        // The whisper falls on multiples of 2400 server ticks; at tick 1000 that is 1400 ticks
        // away, so 1399 ticks stay silent and the next one speaks.
        int toWhisper = 2400 - s.server.getTickCount() % 2400;
        assertFalse(s.run("tick " + (toWhisper - 1)).contains("You hunger for human hearts."));
        assertTrue(s.run("tick 1").contains("You hunger for human hearts."));

        // The long effect is removed first, because adding a shorter one of the same kind would
        // keep the longer duration.
        p.removeEffect(WaywardEffects.WEREWOLF_HUNGER);
        p.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, 2));
        assertTrue(s.run("tick 5").contains("The hunger fades. Whatever was in the bite has burned itself out."));

        // Already a werewolf before the hunger runs out, the player gets no fading message.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.WEREWOLF.get(), false); // turned before it ran out: no word
        p.addEffect(new MobEffectInstance(WaywardEffects.WEREWOLF_HUNGER, 2));
        assertFalse(s.run("tick 5").contains("The hunger fades. Whatever was in the bite has burned itself out."));
    }
}
