/*
 * Checks fairy fates on a booted server. A tink carrying a radioactive item is burned while a
 * human isn't; a tink leaves salt and that item on the ground while a human picks salt up. Killing
 * a player who is the Mother Changeling removes a changeling child, takes the changeling nature
 * from her and makes the level refuse a new human changeling. join sends the first-login choices
 * once; restore sets the player back to a full-health human at the origin with an empty inventory.
 */
package io.github.gartetec.waywardcraft.monster;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fairy fates: what is radioactive burns a tink; the Mother Changeling's death unmakes her children. */
class FairyFateTest {
    final Start s = Start.boot("--op");

    static void race(LivingEntity e, String id) {
        // Finds the race in the race registry by its id under the waywardcraft namespace and sets
        // it.
        RaceAPI.getRaceFrom(e).setRace(RaceAPI.getRaceRegistry().get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id)), false);
    }

    @BeforeAll
    static void join() {
        // Boots first, so the payloads have a running server to reach.
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        ServerPlayer p = s.player();
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        p.getInventory().clearContent();
        p.setHealth(p.getMaxHealth());
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    @Test
    void somethingRadioactiveBurnsATinkButNoOneElse() {
        ServerPlayer p = s.player();
        p.getInventory().add(new ItemStack(WaywardItems.URANIUM_SWORD.get()));
        s.run("tick 20");
        // Twenty ticks with the sword in the inventory leave a human at full health.
        assertEquals(p.getMaxHealth(), p.getHealth());

        race(p, "tink");
        p.setHealth(p.getMaxHealth());
        // The warning must be among the lines those same twenty ticks produced.
        assertTrue(s.run("tick 20").contains("Something here is burning you from the inside."));
        assertEquals(p.getMaxHealth() - 4, p.getHealth(), 1e-4); // 1, four times over for a tink
    }

    @Test
    void aFairyWillNotPickUpSaltOrWhatBurnsIt() {
        ServerPlayer p = s.player();
        race(p, "tink");
        for (ItemStack refused : List.of(new ItemStack(WaywardItems.SALT_ITEM.get()), new ItemStack(WaywardItems.URANIUM_SWORD.get()))) {
            ItemEntity item = new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), refused);
            // With the pickup delay cleared, only the race can keep the item on the ground.
            item.setNoPickUpDelay();
            p.level().addFreshEntity(item);
            // playerTouch is the contact call the game makes, so pickup is tested without moving
            // the player.
            item.playerTouch(p);
            assertTrue(item.isAlive());
            assertFalse(p.getInventory().contains(refused));
            // Discarded before the next round so only one item lies there at a time.
            item.discard();
        }
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false); // anyone else does
        ItemEntity salt = new ItemEntity(p.level(), p.getX(), p.getY(), p.getZ(), new ItemStack(WaywardItems.SALT_ITEM.get()));
        salt.setNoPickUpDelay();
        p.level().addFreshEntity(salt);
        salt.playerTouch(p);
        assertTrue(p.getInventory().contains(new ItemStack(WaywardItems.SALT_ITEM.get())));
    }

    @Test
    void whenTheMotherChangelingDiesHerChildrenEndWithHer() {
        ServerPlayer mother = s.player();
        race(mother, "alpha_changeling");
        Mob child = WaywardEntities.HUMAN_CHANGELING.get().create(mother.level());
        child.moveTo(5.5, 64, 5.5);
        mother.level().addFreshEntity(child);
        race(child, "changeling");

        // One tick passes with the child in the level before the mother dies.
        s.run("tick 1");
        mother.hurt(mother.damageSources().magic(), 1000); // new blood dies to magic
        List<String> out = s.take();
        assertTrue(out.contains("The Mother Changeling is dead. Her children wither with her; there will be no more."), out.toString());
        assertTrue(out.contains("Something is torn out of you. What's left is only human."));
        // Her own changeling nature is gone too, not only the child.
        assertFalse(MonsterUtil.isKind(mother, MonsterKind.CHANGELING));
        assertTrue(child.isRemoved());
        // Respawn replaces the dead player object, which is why the lines below ask s.player()
        // again instead of using mother.
        s.server.getPlayerList().respawn(mother, false, Entity.RemovalReason.KILLED);

        Mob late = WaywardEntities.HUMAN_CHANGELING.get().create(s.player().level());
        late.moveTo(5.5, 64, 5.5);
        // addFreshEntity returns false when the entity is refused, so no new child may join.
        assertFalse(s.player().level().addFreshEntity(late)); // there will be no more
    }
}
