/*
 * Tests that a killed person's remains keep what it carried and can be opened once laid down. A
 * named HUMAN_AMAZON with an iron sword and no AI is killed by a torso blow equal to its full
 * health; its remains item is picked from the drops nearby. The player places it facing west, the
 * body's master block is found, and an edit payload opens `BelongingsMenu`, where shift-clicks
 * move the sword out and back. `restore` closes the menu, clears the aim and the inventory,
 * discards entities and sets blocks 0 to 12 on x and z to air.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.combat.AimSystem;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.network.C2SFleshEditPayload;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A dead person's remains carry what it had; laid down, the body's belongings open in a menu. */
class NpcRemainsTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        p.closeContainer();
        // Clears the torso aim set while killing the person, so later attacks do not inherit it.
        AimSystem.setAim(p, null);
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(20), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        for (BlockPos at : BlockPos.betweenClosed(0, 64, 0, 12, 67, 12)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        s.take();
    }

    /** Remains a person (not a plain HUMAN, who may rise as a vengeful ghost) leaves when killed. */
    ItemStack remainsOfAKilledPerson() {
        Mob person = WaywardEntities.HUMAN_AMAZON.get().create(level);
        person.moveTo(8.5, 64, 8.5);
        // With no AI the person stays at (8.5, 64, 8.5) and doesn't react before it dies.
        person.setNoAi(true);
        person.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        person.setCustomName(net.minecraft.network.chat.Component.literal("Ada"));
        level.addFreshEntity(person);
        AimSystem.setAim(p, BodyPart.TORSO); // a blow to the body, not so hard as to sever it
        // Damage equal to max health kills from full health in one blow.
        person.hurt(p.damageSources().playerAttack(p), person.getMaxHealth());
        assertTrue(person.getMainHandItem().isEmpty()); // stripped at death
        // Searches the drops within two blocks of the dead body; `orElseThrow` fails the test if
        // no remains item fell.
        return level.getEntitiesOfClass(ItemEntity.class, person.getBoundingBox().inflate(2)).stream()
                .map(ItemEntity::getItem).filter(i -> i.is(WaywardItems.REMAINS_ITEM.get())).findFirst().orElseThrow();
    }

    static int swordIn(BelongingsMenu menu) {
        // Returns the index of the first menu slot holding an iron sword, or -1 if none does.
        for (int i = 0; i < menu.slots.size(); i++) if (menu.getSlot(i).getItem().is(Items.IRON_SWORD)) return i;
        return -1;
    }

    @Test
    void aKilledPersonLeavesRemainsThatCarryItsThingsIntoTheBelongingsMenu() {
        ItemStack remains = remainsOfAKilledPerson();
        assertTrue(FleshItems.belongings(remains).stream().anyMatch(i -> i.is(Items.IRON_SWORD)));

        // Yaw 90 faces west, toward the floor cell at x 3, one and a half blocks away.
        p.teleportTo(level, 4.5, 64, 8.5, 90, 30); // facing west
        p.setItemInHand(InteractionHand.MAIN_HAND, remains.copy());
        BlockPos floor = new BlockPos(3, 63, 8);
        // Hits the centre of the floor cell's top face, at y 64.
        p.gameMode.useItemOn(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        assertTrue(p.getMainHandItem().isEmpty(), s.take().toString());
        // The remains may spread over several cells, so the owning master block is looked up from
        // the cell over the floor.
        BlockPos master = FleshStructure.master(level, floor.above());
        FleshBlockEntity body = (FleshBlockEntity) level.getBlockEntity(master);
        assertTrue(body.isBody());
        assertEquals("Ada", body.parts().stream().filter(x -> x.part() == BodyPart.TORSO)
                .findFirst().orElseThrow().source().name());

        PacketDistributor.sendToServer(C2SFleshEditPayload.of(master, FleshEditing.BELONGINGS, -1));
        BelongingsMenu menu = assertInstanceOf(BelongingsMenu.class, p.containerMenu);
        int sword = swordIn(menu);
        // A valid slot must lie from `WORN` up to but not including `BELONGINGS`.
        assertTrue(sword >= FleshBlockEntity.WORN && sword < FleshBlockEntity.BELONGINGS, "a sword is kept in storage, not worn");
        menu.quickMoveStack(p, sword); // shift-click takes it
        assertTrue(p.getInventory().contains(new ItemStack(Items.IRON_SWORD)));
        // Once the sword is out, the body has no belongings left, so the sword was the only thing
        // stored.
        assertFalse(body.hasBelongings());
        // The sword is now in the player's part of the menu, so its slot is searched for again
        // before moving it back.
        menu.quickMoveStack(p, swordIn(menu));
        assertTrue(body.hasBelongings()); // and puts it back
    }
}
