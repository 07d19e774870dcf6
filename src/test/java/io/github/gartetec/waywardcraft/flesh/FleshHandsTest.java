/*
 * Checks using items on flesh by hand. An empty hand on a body names its owner, a blade cuts limbs
 * off but refuses the torso while limbs remain, and a loose part joins a body again. An empty hand
 * turns a single placed part, breaking a body drops remains that keep its belongings, and a head's
 * nose can be cut off and put back. useOnFloor places an item onto the floor cell from three
 * blocks south; useOn aims straight down at a part's centre and uses the held stack on it. Both
 * return the messages caused.
 */
package io.github.gartetec.waywardcraft.flesh;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Flesh by hand: cutting, joining, turning, asking whose, breaking and placing. */
class FleshHandsTest {
    final Start s = Start.boot("--op");
    final ServerPlayer p = s.player();
    final ServerLevel level = s.server.overworld();
    /**
     * Flesh is placed on top of this cell, at y 64, inside the scanned box.
     */
    final BlockPos floor = new BlockPos(-20, 63, -20);

    @BeforeAll
    static void join() {
        Start.boot("--op");
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Ann", ""));
    }

    @AfterEach
    void restore() {
        p.getInventory().clearContent();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Clears six blocks around the floor on x and z and y 64 to 68; flag 3 notifies neighbours
        // and clients.
        for (BlockPos at : BlockPos.betweenClosed(-26, 64, -26, -14, 68, -14)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        level.getEntitiesOfClass(Entity.class, p.getBoundingBox().inflate(30), e -> !(e instanceof ServerPlayer)).forEach(Entity::discard);
        p.teleportTo(level, 0.5, 64, 0.5, 0, 0);
        s.take();
    }

    FleshBlockEntity flesh() {
        for (BlockPos at : BlockPos.betweenClosed(-26, 64, -26, -14, 68, -14))
            if (level.getBlockEntity(at) instanceof FleshBlockEntity be) return be;
        return null;
    }

    /** Uses what is in hand on the floor cell, standing south of it. */
    List<String> useOnFloor(ItemStack held) {
        // Faces north from three blocks south, looking down at the cell.
        p.teleportTo(level, floor.getX() + 0.5, 64, floor.getZ() + 3.5, 180, 30);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        p.gameMode.useItemOn(p, level, held, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false));
        return s.take();
    }

    /** Looks straight down onto the part from above and uses what is in hand on it. */
    List<String> useOn(BodyPart part, ItemStack held) {
        FleshBlockEntity be = flesh();
        FleshPart target = be.parts().stream().filter(x -> x.part() == part).findFirst().orElseThrow();
        Vector3f c = target.centre();
        // Converts the part's centre from sixteenths to blocks from the block's lower corner: 8
        // becomes 0.5.
        Vec3 at = Vec3.atLowerCornerOf(be.getBlockPos()).add(c.x / 16, c.y / 16, c.z / 16);
        // The eye ends 0.6 above the centre, and pitch 90 looks straight down.
        p.teleportTo(level, at.x, at.y + 0.6 - p.getEyeHeight(), at.z, 0, 90);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        // The hit reports the cell holding the aimed point, so the part under the crosshair is the
        // one used.
        BlockPos cell = BlockPos.containing(at);
        p.gameMode.useItemOn(p, level, held, InteractionHand.MAIN_HAND, new BlockHitResult(at, Direction.UP, cell, false));
        return s.take();
    }

    int count(BodyPart part) {
        // Returns 0 once the part is cut off.
        return (int) flesh().parts().stream().filter(x -> x.part() == part).count();
    }

    @Test
    void aBladeCutsAPartOffAndTheLoosePartJoinsTheBodyAgain() {
        useOnFloor(FleshItems.remains(FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        assertTrue(flesh().isBody());
        assertEquals(List.of("The body of Player"), useOn(BodyPart.TORSO, ItemStack.EMPTY)); // whose was it?

        // The blade refuses the torso while arms and legs are still on.
        assertEquals(List.of("Take the arms and legs off first."), useOn(BodyPart.TORSO, new ItemStack(Items.IRON_SWORD)));
        // A blade on a limb cuts it off into the inventory.
        useOn(BodyPart.LEFT_ARM, new ItemStack(Items.IRON_SWORD));
        assertEquals(0, count(BodyPart.LEFT_ARM));
        ItemStack arm = p.getInventory().items.stream().filter(i -> FleshItems.partOf(i) != null).findFirst().orElseThrow();
        assertEquals(BodyPart.LEFT_ARM, FleshItems.partOf(arm).part());

        // Using the loose arm on the torso puts it back and spends the held stack.
        useOn(BodyPart.TORSO, arm.copy());
        assertEquals(1, count(BodyPart.LEFT_ARM));
        assertTrue(p.getMainHandItem().isEmpty());
    }

    @Test
    void aPlacedPartTurnsInHandAndABodyBreaksIntoItsRemains() {
        // A single right leg item, so the flesh holds only that part.
        useOnFloor(FleshItems.itemFor(FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false).stream()
                .filter(x -> x.part() == BodyPart.RIGHT_LEG).findFirst().orElseThrow()));
        assertEquals(List.of(BodyPart.RIGHT_LEG), flesh().parts().stream().map(FleshPart::part).toList());
        FleshPart placed = flesh().parts().get(0);
        useOn(BodyPart.RIGHT_LEG, ItemStack.EMPTY);
        assertNotEquals(placed, flesh().parts().get(0)); // turned an eighth
        // Breaking in survival removes the whole flesh block.
        p.gameMode.destroyBlock(flesh().getBlockPos());
        assertNull(flesh());
        // Clears the leftover blocks and drops before the second half of the test.
        for (BlockPos at : BlockPos.betweenClosed(-26, 64, -26, -14, 68, -14)) level.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
        level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(30)).forEach(Entity::discard);

        // Remains carrying glowstone dust as belongings.
        useOnFloor(FleshItems.remains(FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of(new ItemStack(Items.GLOWSTONE_DUST))));
        BlockPos at = flesh().getBlockPos();
        p.gameMode.destroyBlock(at);
        assertNull(flesh());
        // Picks the remains item out of the drops.
        ItemStack remains = level.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(30)).stream().map(ItemEntity::getItem)
                .filter(i -> i.is(WaywardItems.REMAINS_ITEM.get())).findFirst().orElseThrow();
        // The dropped remains still carry the belongings.
        assertTrue(FleshItems.belongings(remains).stream().anyMatch(i -> i.is(Items.GLOWSTONE_DUST)));
    }

    @Test
    void aHeadGivesUpItsNoseBeforeItselfAndTakesItBack() {
        var villager = net.minecraft.world.entity.EntityType.ZOMBIE_VILLAGER.create(level); // a kind with a nose
        useOnFloor(FleshItems.remains(FleshLayout.lying(RemainsBody.of(villager, false), Direction.NORTH, null, false), List.of()));
        // The first cut on a head takes the nose rather than the head.
        useOn(BodyPart.HEAD, new ItemStack(Items.IRON_SWORD));
        // The head is still on the body.
        assertEquals(1, count(BodyPart.HEAD));
        assertTrue(p.getInventory().contains(FleshItems::isNose));
        assertTrue(flesh().parts().stream().filter(x -> x.part() == BodyPart.HEAD).findFirst().orElseThrow().noseless());
        // Using the nose back on the head puts it on again and spends the held copy.
        useOn(BodyPart.HEAD, p.getInventory().items.stream().filter(FleshItems::isNose).findFirst().orElseThrow().copy());
        assertTrue(p.getMainHandItem().isEmpty()); // the nose went back on
        assertFalse(flesh().parts().stream().filter(x -> x.part() == BodyPart.HEAD).findFirst().orElseThrow().noseless());
    }
}
