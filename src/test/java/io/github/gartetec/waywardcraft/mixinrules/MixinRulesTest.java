/*
 * Checks behaviour that the server-side mixins change, on one booted server with one player. The
 * server boots once with a temporary game directory whose common config makes every kill raise a
 * ghost that keeps its item, so the glint test always has a haunted drop to find. join sends the
 * first-login race and name choices once, before any test. After each test, restore resets race,
 * aim, body, client options, inventory, fire, health and position, and discards nearby entities
 * that aren't players.
 */
package io.github.gartetec.waywardcraft.mixinrules;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.bounditem.BoundItemTracker;
import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.BodyParts;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** (Not in package ...mixin: Mixin refuses to load any class of its mixin package.) The server mixins' rules: demons don't burn, a lone haunting curse doesn't shine, the arm the body allows, bound and protected dropped items. */
class MixinRulesTest {
    /**
     * Static, so every test instance shares one server; the instance field p then gets the same
     * player in each.
     */
    static final Start s = boot();
    final ServerPlayer p = s.player();

    /** Every killed person rises as a ghost bound to what it carried (the admin's config), so a haunted item drops for sure. */
    static Start boot() {
        try {
            // A fresh temporary directory keeps the written config away from any other game
            // directory.
            Path game = Files.createTempDirectory("waywardcraft-mixins");
            Files.createDirectories(game.resolve("config"));
            // With both chances at 1.0, a killed person always rises as a ghost with its item; the
            // file sits under config, where the game directory's common config is read from.
            Files.writeString(game.resolve("config/waywardcraft-common.toml"), "[humans]\nghostChance = 1.0\nghostItemChance = 1.0\n");
            return Start.boot("--op", "--gameDir", game.toString());
        } catch (IOException e) {
            // Wrapped unchecked because boot feeds a static field initializer, which can't throw a
            // checked exception.
            throw new java.io.UncheckedIOException(e);
        }
    }

    @BeforeAll
    static void join() {
        // Sent through NeoForge's networking as a client would send them, the same first-login
        // race and name choices the picker screens make.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        AimSystem.setAim(p, null);
        BodyParts.restoreFully(p);
        p.updateOptions(ClientInformation.createDefault());
        p.getInventory().clearContent();
        p.clearFire();
        // Clearing invulnerableTime lets the next hit land at once instead of being swallowed by
        // the hurt cooldown.
        p.invulnerableTime = 0;
        p.setHealth(p.getMaxHealth());
        p.teleportTo(s.server.overworld(), 0.5, 64, 0.5, 0, 0);
        // A box 40 blocks wider than the player covers every entity a test spawns; players are
        // kept, so only the test's mobs and items are discarded.
        s.server.overworld().getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(40), e -> !(e instanceof ServerPlayer))
                .forEach(Entity::discard);
        s.take();
    }

    @Test
    void demonsTakeNoHarmFromBurningWhileHumansDo() {
        p.igniteForTicks(100);
        s.run("tick 20");
        // Twenty of the hundred fire ticks pass, and the assertion expects exactly 1 health lost
        // in that time, with 1e-4 tolerance.
        assertEquals(p.getMaxHealth() - 1, p.getHealth(), 1e-4, "a human burns");
        p.clearFire();
        p.setHealth(p.getMaxHealth());

        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        // If the race change leaves the player disembodied, embody puts them back in a body before
        // the fire test.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        HumanEntity npc = WaywardEntities.HUMAN.get().create(p.level());
        npc.moveTo(0.5, 64, 4.5, 180, 0);
        // With no AI the person stays still for the twenty ticks.
        npc.setNoAi(true);
        p.level().addFreshEntity(npc);
        RaceAPI.getRaceFrom(npc).setRace(WaywardRaces.DEMON.get(), false);
        p.setHealth(p.getMaxHealth()); // a demon's is higher
        npc.setHealth(npc.getMaxHealth());
        p.igniteForTicks(100);
        npc.igniteForTicks(100);
        s.run("tick 20");
        // The demon's fire is put out, not just made harmless.
        assertFalse(p.isOnFire());
        assertEquals(p.getMaxHealth(), p.getHealth(), 1e-4, "a demon player doesn't burn");
        assertEquals(npc.getMaxHealth(), npc.getHealth(), 1e-4, "nor does a demon person");
    }

    @Test
    void onlyALoneHauntingCurseHidesTheGlint() {
        HumanEntity man = WaywardEntities.HUMAN.get().create(p.level());
        man.moveTo(0.5, 64, 3.5, 180, 0);
        man.setNoAi(true);
        man.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BONE));
        p.level().addFreshEntity(man);
        AimSystem.setAim(p, BodyPart.TORSO);
        // Aiming at the torso keeps the blow from taking a limb; 1000 damage kills at once, and
        // with the boot config the bone drops as a haunted item.
        man.hurt(p.damageSources().playerAttack(p), 1000.0F);
        // Searches item entities within 3 blocks of the body for one VengefulGhosts reports as
        // haunted; orElseThrow fails the test if none dropped.
        ItemStack haunted = p.level().getEntitiesOfClass(ItemEntity.class, man.getBoundingBox().inflate(3)).stream()
                .map(ItemEntity::getItem).filter(i -> VengefulGhosts.hauntedBy(i) != null).findFirst().orElseThrow();
        assertTrue(haunted.is(Items.BONE));
        assertFalse(haunted.hasFoil(), "the curse isn't given away");

        var spiritbound = p.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(WaywardEnchantments.SPIRITBOUND);
        // Each variant works on a copy, so the haunted stack is unchanged for the next case.
        ItemStack twice = haunted.copy();
        twice.enchant(spiritbound, 1);
        assertTrue(twice.hasFoil(), "a second enchantment still shines");
        ItemStack overridden = haunted.copy();
        overridden.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        assertTrue(overridden.hasFoil(), "an explicit glint wins");
        ItemStack other = new ItemStack(Items.BONE);
        other.enchant(spiritbound, 1);
        assertTrue(other.hasFoil(), "any other lone enchantment shines");
    }

    @Test
    void theClientsArmChoiceGivesWayToTheBody() {
        p.updateOptions(new ClientInformation("en_us", 2, HumanoidArm.LEFT));
        assertEquals(HumanoidArm.RIGHT, p.getMainArm(), "a whole body is right-handed");
        BodyParts.removeLimb(p, BodyPart.RIGHT_ARM);
        // The client now asks for right, the reverse of before, so the left result shows the
        // missing limb outweighs the setting.
        p.updateOptions(new ClientInformation("en_us", 2, HumanoidArm.RIGHT));
        assertEquals(HumanoidArm.LEFT, p.getMainArm(), "without a right arm the left leads");
    }

    @Test
    void aBoundItemBurnsThoughItsKindResistsFire() {
        // A second player, placed through the player list so the ghost command can find Kin by
        // name.
        ServerPlayer kin = new ServerPlayer(s.server, s.server.overworld(), new GameProfile(UUID.randomUUID(), "Kin"), ClientInformation.createDefault());
        kin.moveTo(0.5, 64, 6.5);
        s.server.getPlayerList().placeNewPlayer(kin);
        RaceAPI.getRaceFrom(kin).setRace(WaywardRaces.GHOST.get(), false);
        kin.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.CONSTRUCT_CORE.get())); // fireResistant
        // forceconvert leaves the held core bound, which the next assertion checks.
        s.run("/waywardcraft ghost forceconvert Kin");
        assertTrue(BoundItemTracker.isBound(kin.getMainHandItem()));
        // drop spawns the copy as an item entity; the hand is emptied after it.
        ItemEntity dropped = kin.drop(kin.getMainHandItem().copy(), false);
        kin.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Kin moves 8 blocks away so it can't touch the dropped item during the tick.
        kin.teleportTo(kin.getX() + 8, kin.getY(), kin.getZ());
        dropped.igniteForTicks(100);
        s.run("tick 1");
        assertFalse(dropped.isAlive(), "the fire takes it");
        // Kin leaves the player list so later tests see only the test player.
        s.server.getPlayerList().remove(kin);
    }

    @Test
    void cactusSparesOnlyProtectedItems() {
        // The cactus source is passed to ItemEntity.hurt, which returns true when the damage is
        // taken.
        var cactus = p.damageSources().source(DamageTypes.CACTUS);
        ItemStack spiritbound = new ItemStack(Items.BONE);
        spiritbound.enchant(p.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(WaywardEnchantments.SPIRITBOUND), 1);
        // Two protected kinds in turn, a spiritbound bone and a remains item; the stack's text
        // names whichever one fails.
        for (ItemStack kept : new ItemStack[] {spiritbound, new ItemStack(WaywardItems.REMAINS_ITEM.get())}) {
            ItemEntity item = new ItemEntity(p.level(), 2.5, 64, 2.5, kept);
            p.level().addFreshEntity(item);
            assertFalse(item.hurt(cactus, 10), kept.toString());
            assertTrue(item.isAlive());
        }
        ItemEntity plain = new ItemEntity(p.level(), 2.5, 64, 2.5, new ItemStack(WaywardItems.SKULL.get())); // a skull without a death
        p.level().addFreshEntity(plain);
        // Ten damage is more than an item entity's health, so an unprotected item dies from this
        // one hit.
        assertTrue(plain.hurt(cactus, 10));
        assertFalse(plain.isAlive());
    }
}
