/*
 * Exercises an ender relay block and its menu. placeAndOpen places a relay at AT from the item and
 * opens it as the player. send delivers screen actions as C2SStoragePayload packets, each named by
 * an action string and carrying NBT data. The tests cover putting and taking items through the
 * menu's carried stack, setting a side to input, the item filter, adding members, labelling a
 * container with a rule, and network size tied to skills. restore closes the menu, clears AT,
 * empties the inventory and takes any pending messages, so each test starts with no relay in
 * place.
 */
package io.github.gartetec.waywardcraft.storage;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SStoragePayload;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** An ender relay placed and opened by the player, then its screen's actions as the client sends them. */
class RelayControlTest {
    static final Start S = Start.boot("--op");
    /**
     * The relay's spot, at floor height y 64 and two blocks along x from the origin; placing a
     * relay there means clicking the top face of the block below it.
     */
    static final BlockPos AT = new BlockPos(2, 64, 0);

    static BlockHitResult hit(BlockPos pos, Direction face) {
        // The hit lands at the block's centre on the given face; false marks the hit as not from
        // inside the block.
        return new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
    }

    /** The player places a relay on the floor and right-clicks it open. */
    static void placeAndOpen() {
        ServerPlayer p = S.player();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.ENDER_RELAY.get()));
        // Using the item on the UP face of the block below puts the relay at AT itself.
        p.getMainHandItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit(AT.below(), Direction.UP)));
        // Compared through asItem, so the check passes for any block whose item is the relay item.
        assertEquals(WaywardItems.ENDER_RELAY.get(), p.level().getBlockState(AT).getBlock().asItem());
        p.level().getBlockState(AT).useWithoutItem(p.level(), p, hit(AT, Direction.NORTH));
        assertInstanceOf(RelayMenu.class, p.containerMenu);
    }

    static void send(String action, CompoundTag data) {
        PacketDistributor.sendToServer(new C2SStoragePayload(action, data));
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        p.closeContainer();
        p.level().setBlock(AT, Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().clearContent();
        S.take();
    }

    @Test
    void itemsGoInAndOutThroughTheScreen() {
        placeAndOpen();
        ServerPlayer p = S.player();
        RelayMenu menu = (RelayMenu) p.containerMenu;
        // Ten cobblestone on the cursor: with "one" true a single item goes in, leaving 9, and an
        // empty tag stores the rest.
        menu.setCarried(new ItemStack(Items.COBBLESTONE, 10));
        CompoundTag one = new CompoundTag();
        one.putBoolean("one", true);
        send("put", one);
        assertEquals(9, menu.getCarried().getCount());
        send("put", new CompoundTag());
        assertTrue(menu.getCarried().isEmpty());
        // All 10 now sit in the first entry of the network's sorted list.
        assertEquals(10, menu.network().sorted().get(0).count);
        CompoundTag take = new CompoundTag();
        // The item to take is named by a saved one-item stack; with shift set, all 10 move into
        // the inventory.
        take.put("item", new ItemStack(Items.COBBLESTONE).save(p.registryAccess()));
        take.putBoolean("shift", true);
        send("take", take);
        assertEquals(10, p.getInventory().items.stream().filter(i -> i.is(Items.COBBLESTONE)).mapToInt(ItemStack::getCount).sum());
        assertTrue(menu.network().sorted().isEmpty());
    }

    @Test
    void sidesFilterAndMembers() {
        placeAndOpen();
        ServerPlayer p = S.player();
        CompoundTag side = new CompoundTag();
        side.putString("dir", "east");
        send("side", side);
        assertEquals(EnderRelayBlock.Side.INPUT, p.level().getBlockState(AT).getValue(EnderRelayBlock.side(Direction.EAST)));
        CompoundTag filter = new CompoundTag();
        ListTag names = new ListTag();
        names.add(StringTag.valueOf("minecraft:cobblestone"));
        filter.put("filter", names);
        send("filter", filter);
        assertEquals(List.of("minecraft:cobblestone"), ((EnderRelayBlockEntity) p.level().getBlockEntity(AT)).filter());
        CompoundTag who = new CompoundTag();
        who.putString("name", "Nobody");
        send("allow", who);
        // An unknown name is answered with this message.
        assertEquals(List.of("No player called Nobody is known here."), S.take());
        // Hoppers and pipes reach the network through an input side.
        assertNotNull(p.level().getCapability(Capabilities.ItemHandler.BLOCK, AT, Direction.EAST));
        // West was never set, so that side offers no item handler.
        assertNull(p.level().getCapability(Capabilities.ItemHandler.BLOCK, AT, Direction.WEST));
    }

    @Test
    void aLabelGivesAContainerItsRule() {
        placeAndOpen();
        // The rule's NBT, plus the target position packed into a long.
        CompoundTag rule = new ContainerRules.Rule(ContainerRules.Mode.WHITELIST, List.of("minecraft:dirt")).save();
        rule.putLong("pos", AT.asLong());
        send("rule", rule);
        assertEquals(List.of("Labelled: Whitelist"), S.take());
        // From 40 blocks away the same packet gives no message at all.
        S.player().teleportTo(40.5, 64, 0.5);
        send("rule", rule);
        assertEquals(List.of(), S.take());
        // Put back near AT so later tests start from the usual spot.
        S.player().teleportTo(0.5, 64, 0.5);
    }

    @Test
    void enderStorageSkillsWidenTheNetwork() {
        // n is fetched once and read again after each skill change, so the checks see its slot
        // count change on the same object.
        RelayNetworks.Network n = RelayNetworks.get(S.server).of(S.player().getUUID());
        assertEquals(27, n.slots());
        S.run("/skilltree unlock Player waywardcraft:ender_storage slots_1");
        assertEquals(54, n.slots());
        S.run("/skilltree reset Player waywardcraft:ender_storage");
        // The return to 27 is checked only after 200 ticks, so the reset need not shrink the
        // network at once.
        S.run("tick 200");
        assertEquals(27, n.slots());
    }
}
