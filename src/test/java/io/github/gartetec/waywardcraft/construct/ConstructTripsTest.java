/*
 * Checks three kinds of work a construct does with the player standing away: repeating recorded
 * uses and a fight, fetching as a courier from a source chest to its base, and stocking up at its
 * base while putting away what it does not keep. Scenes are built by placing and filling chests,
 * spawning mobs that do not move, right-clicking block tops from a chosen slot, and sending edited
 * orders. count() and order() are also used by ConstructCraftingTest. Each test moves the player
 * off and ticks the server, then counts what the chests and the construct hold.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import io.github.gartetec.waywardcraft.network.C2SConstructOrdersPayload;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Recorded uses and a fight carried out by a construct, and its trips to its base and source stores. */
class ConstructTripsTest {
    static final Start S = Start.boot("--op");
    /**
     * FLOOR lies one below standing height, so the recorded block goes on FLOOR.above(). SRC and
     * BASE are the source and base chests, and restore() clears all three spots.
     */
    static final BlockPos FLOOR = new BlockPos(2, 63, 0), SRC = new BlockPos(-4, 64, 5), BASE = new BlockPos(4, 64, 5);
    final ServerPlayer p = S.player();

    /** The player right-clicks the top of a block with what the selected slot holds; what they are told. */
    List<String> useOn(int slot, BlockPos pos) {
        p.getInventory().selected = slot;
        // The hit point is the centre of the top face, so a placed block lands on the block above
        // pos.
        p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false));
        return S.take();
    }

    <T extends Mob> T spawn(EntityType<T> type, double x, double z) {
        T e = type.create(p.level());
        e.moveTo(x, 64, z);
        // Without AI the mobs stay where they were spawned, so the construct finds them at the
        // spots the recording was made against.
        e.setNoAi(true);
        p.level().addFreshEntity(e);
        return e;
    }

    ChestBlockEntity chest(BlockPos pos, ItemStack... stock) {
        p.serverLevel().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        ChestBlockEntity c = (ChestBlockEntity) p.level().getBlockEntity(pos);
        // Stacks go into slots 0, 1, 2 and onward in the order given.
        for (int i = 0; i < stock.length; i++) c.setItem(i, stock[i]);
        return c;
    }

    static int count(ChestBlockEntity chest, net.minecraft.world.item.Item item) {
        int n = 0;
        // Sums over every slot, so two stacks of 3 and 4 of the item count as 7.
        for (int i = 0; i < chest.getContainerSize(); i++) if (chest.getItem(i).is(item)) n += chest.getItem(i).getCount();
        return n;
    }

    static void order(ConstructEntity c, Consumer<CompoundTag> edit) {
        // Starts from the construct's current orders, so any key the edit leaves alone keeps its
        // value when the whole tag is sent back.
        CompoundTag o = c.orders().save();
        edit.accept(o);
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(c.getUUID(), o));
    }

    @AfterEach
    void restore() {
        Recording.stop(p);
        // Removes every non-player entity within 32 blocks of the origin: the construct, spawned
        // mobs and dropped items.
        for (Entity e : p.serverLevel().getEntitiesOfClass(Entity.class, new AABB(0, 64, 0, 0, 64, 0).inflate(32), e -> !(e instanceof Player)))
            e.discard();
        for (BlockPos pos : List.of(FLOOR.above(), SRC, BASE)) p.serverLevel().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().clearContent();
        p.getInventory().selected = 0;
        p.giveExperienceLevels(-p.experienceLevel);
        p.teleportTo(0.5, 64, 0.5);
        S.run("/waywardcraft karma set Player 0");
        S.take();
    }

    @Test
    void recordedUsesAndAFightAreCarriedOut() {
        p.getInventory().setItem(0, new ItemStack(WaywardItems.CONSTRUCT_RECORDER.get()));
        p.getInventory().setItem(1, new ItemStack(Items.COBBLESTONE));
        p.getInventory().setItem(2, new ItemStack(Items.SPLASH_POTION));
        p.getInventory().setItem(3, new ItemStack(Items.BONE));
        Mob wolf = spawn(EntityType.WOLF, -2.5, 0.5), hen = spawn(EntityType.CHICKEN, 0.5, 3.5);
        // The recorder used on a block readies, starts and ends a recording as a use in the air does.
        assertEquals(List.of("Ready. Use it again where the work starts."), useOn(0, FLOOR));
        assertEquals(List.of("Recording from here. Do the work, then use it again where the work ends."), useOn(0, FLOOR));
        useOn(1, FLOOR); // cobblestone set on the floor
        assertTrue(p.level().getBlockState(FLOOR.above()).is(Blocks.COBBLESTONE));
        p.getInventory().selected = 2;
        // Used in the air, the splash potion is thrown, and this is recorded as the use step.
        p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND); // the potion thrown
        p.getInventory().selected = 3;
        p.interactOn(wolf, InteractionHand.MAIN_HAND); // the bone fed
        // Striking the chicken becomes the recording's attack step, and the bone given to the wolf
        // becomes its interact step.
        p.attack(hen);
        // Using the recorder on FLOOR again ends the recording, with one step of each kind.
        assertEquals(List.of("Recorded: 4 steps: 1 use on, 1 use, 1 attack, 1 interact. Use it on your construct to teach it."), useOn(0, FLOOR));
        // The world as it was; the construct carries its own cobblestone, potion and bone.
        wolf.discard();
        hen.discard();
        p.level().setBlock(FLOOR.above(), Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().selected = 1; // the remains are raised from an empty slot, not the recorder's
        ConstructEntity c = ConstructControlTest.raise();
        p.getInventory().selected = 0;
        // The recorder is in hand again for the teach action.
        List<String> taught = ConstructControlTest.act(c, "teach", "");
        assertTrue(taught.get(0).endsWith(" learns the work: 4 steps: 1 use on, 1 use, 1 attack, 1 interact."), taught.toString());
        for (ItemStack s : List.of(new ItemStack(Items.COBBLESTONE), new ItemStack(Items.SPLASH_POTION), new ItemStack(Items.BONE)))
            Worker.give(c, s);
        // A fresh wolf and chicken stand where the first ones did, so the recorded interact and
        // attack have something to land on.
        spawn(EntityType.WOLF, -2.5, 0.5);
        Mob hen2 = spawn(EntityType.CHICKEN, 0.5, 3.5);
        p.teleportTo(0.5, 64, -12.5);
        S.run("tick 200");
        assertTrue(p.level().getBlockState(FLOOR.above()).is(Blocks.COBBLESTONE), "it set the block");
        assertEquals(0, Worker.count(c, Items.SPLASH_POTION), "threw the potion");
        assertEquals(0, Worker.count(c, Items.BONE), "fed the wolf");
        // The chicken's last attacker is the construct itself, and the chicken has lost health.
        assertSame(c, hen2.getLastHurtByMob(), "and went for the chicken");
        assertTrue(hen2.getHealth() < hen2.getMaxHealth());
    }

    @Test
    void aCourierFetchesFromItsSourceAndUnloadsAtItsBase() {
        ConstructEntity c = ConstructControlTest.raise();
        ChestBlockEntity src = chest(SRC, new ItemStack(Items.IRON_INGOT, 10)), base = chest(BASE);
        order(c, o -> {
            o.putString("mode", "WORK");
            o.putString("job", "COURIER");
            CompoundTag areas = new CompoundTag();
            areas.put("source", new ConstructOrders.Area(SRC, SRC).save());
            areas.put("base", new ConstructOrders.Area(BASE, BASE).save());
            o.put("areas", areas);
        });
        // With a source and a base set, the courier lacks nothing before it starts.
        assertEquals(List.of(), c.brain().needs());
        p.teleportTo(0.5, 64, -12.5);
        S.run("tick 300");
        assertTrue(src.isEmpty(), "fetched from the source");
        assertEquals(10, count(base, Items.IRON_INGOT), "unloaded at its base");
        assertEquals(0, Worker.count(c, Items.IRON_INGOT));
    }

    @Test
    void onItsBaseTripItUnloadsAndTakesTheStockItKeepsOnHand() {
        ConstructEntity c = ConstructControlTest.raise();
        ChestBlockEntity base = chest(BASE, new ItemStack(Items.IRON_INGOT, 10));
        Worker.give(c, new ItemStack(Items.BONE, 5));
        // No job is written, so the construct keeps whatever job its saved orders already hold.
        // Only the base area and one supply are set: four iron kept on hand.
        order(c, o -> {
            o.putString("mode", "WORK");
            CompoundTag areas = new CompoundTag();
            areas.put("base", new ConstructOrders.Area(BASE, BASE).save());
            o.put("areas", areas);
            CompoundTag iron = new CompoundTag();
            iron.putString("item", "minecraft:iron_ingot");
            iron.putInt("count", 4);
            ListTag supplies = new ListTag();
            supplies.add(iron);
            o.put("supplies", supplies);
        });
        p.teleportTo(0.5, 64, -12.5);
        S.run("tick 200");
        // From the ten ingots in the base it takes the four it keeps, leaving six. The five bones,
        // which no supply names, go into the chest.
        assertEquals(4, Worker.count(c, Items.IRON_INGOT), "stocked up");
        assertEquals(6, count(base, Items.IRON_INGOT));
        assertEquals(5, count(base, Items.BONE), "and put away what it doesn't keep");
        assertEquals(0, Worker.count(c, Items.BONE));
    }
}
