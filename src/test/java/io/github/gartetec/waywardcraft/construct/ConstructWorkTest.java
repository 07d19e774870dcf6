/*
 * Raises a construct the way a player would, by casting Reanimation over remains held in hand. The
 * tests then check what its orders and fights lead to: a gatherer digging a listed block, a chunk
 * ticket that follows the construct and is later released, and skill progress from a kill. order()
 * sends the construct's saved orders back after an edit. tickets() reads the held chunks straight
 * out of ConstructChunks' ticket controller by reflection. restore() removes live constructs near
 * the player, the salt block, and the player's items and levels, then resets karma.
 */
package io.github.gartetec.waywardcraft.construct;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.races.ghost.RemainsBody;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SConstructOrdersPayload;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A raised construct carrying out the orders its panel sends: a gathering job, and keeping its chunk loaded. */
class ConstructWorkTest {
    static final Start S = Start.boot("--op");
    /**
     * Lies inside the gatherer's work area, which runs from (2, 64, 2) to (6, 65, 6).
     */
    static final BlockPos SALT = new BlockPos(4, 64, 4);

    /** The player raises a construct: Reanimation cast over remains in hand. */
    static ConstructEntity raise() {
        ServerPlayer p = S.player();
        // The remains are built from the player's own body, lying and facing north, with an empty
        // list.
        p.setItemInHand(InteractionHand.MAIN_HAND, FleshItems.remains(
                FleshLayout.lying(RemainsBody.of(p, false), Direction.NORTH, null, false), List.of()));
        // Ten levels, fifty energy and a cleared reanimation cooldown are set before every cast,
        // so each raise starts the same whatever earlier tests spent.
        p.giveExperienceLevels(10);
        EnergyAPI.getEnergyFrom(p).setEnergy(50);
        SpellAPI.getSpellsFrom(p).setCooldown(SpellAPI.getSpell(ResourceLocation.parse("waywardcraft:reanimation")), 0);
        // The command's output has to contain the rising line, so a failed cast stops the test
        // here rather than at the search.
        assertTrue(S.run("/waywardcraft spell reanimation").contains("It gets up, and looks to you."));
        S.run("tick 1");
        // Returns the first live construct within 8 blocks of the player. get(0) throws when none
        // is found.
        return p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(8), ConstructEntity::isAlive).get(0);
    }

    /** Sends the panel's orders for the construct, edited by {@code edit}. */
    static void order(ConstructEntity c, java.util.function.Consumer<CompoundTag> edit) {
        CompoundTag o = c.orders().save();
        edit.accept(o);
        PacketDistributor.sendToServer(new C2SConstructOrdersPayload(c.getUUID(), o));
    }

    /** The chunks the construct holds a ticking ticket on (read from the host's ticket controller). */
    @SuppressWarnings("unchecked")
    static Set<Long> tickets(ConstructEntity c) throws Exception {
        // Reads the private static TICKETS controller of ConstructChunks, then its "ticking"
        // field. That field is a map from level to a map from construct UUID to packed chunk
        // positions. A renamed field makes getDeclaredField throw.
        Field f = ConstructChunks.class.getDeclaredField("TICKETS");
        f.setAccessible(true);
        Object controller = f.get(null);
        Field t = controller.getClass().getDeclaredField("ticking");
        t.setAccessible(true);
        Map<?, Map<UUID, Set<Long>>> byLevel = (Map<?, Map<UUID, Set<Long>>>) t.get(controller);
        // A level or construct with no entry yields an empty set, which the tests read as no
        // ticket held.
        return byLevel.getOrDefault(Level.OVERWORLD, Map.of()).getOrDefault(c.getUUID(), Set.of());
    }

    @AfterEach
    void restore() {
        ServerPlayer p = S.player();
        // The box around the player, grown by 64, reaches a construct teleported out to x 40.5.
        for (ConstructEntity c : p.serverLevel().getEntitiesOfClass(ConstructEntity.class, new AABB(p.blockPosition()).inflate(64), c -> c.isAlive()))
            c.discard();
        p.serverLevel().setBlock(SALT, Blocks.AIR.defaultBlockState(), 3);
        p.getInventory().clearContent();
        p.giveExperienceLevels(-p.experienceLevel);
        S.run("/waywardcraft karma set Player 0");
        S.take();
    }

    @Test
    void aGathererDigsAndCarriesWhatItsListNames() {
        ConstructEntity c = raise();
        S.player().serverLevel().setBlock(SALT, WaywardBlocks.SALT_BLOCK.get().defaultBlockState(), 3);
        order(c, o -> {
            o.putString("mode", "WORK");
            o.putString("job", "GATHERER");
            CompoundTag areas = new CompoundTag();
            areas.put("work", new ConstructOrders.Area(new BlockPos(2, 64, 2), new BlockPos(6, 65, 6)).save());
            o.put("areas", areas);
            ListTag filter = new ListTag();
            filter.add(StringTag.valueOf("waywardcraft:salt_block"));
            o.put("filter", filter);
        });
        // With a work area and a filter set, the gatherer lacks nothing before it starts.
        assertTrue(c.brain().needs().isEmpty(), "nothing lacking: " + c.brain().needs());
        S.run("tick 400");
        assertTrue(S.player().serverLevel().getBlockState(SALT).isAir(), "the block is dug");
        assertEquals(1, Worker.count(c, WaywardItems.SALT_BLOCK_ITEM.get()), "and carried");
    }

    @Test
    void keepLoadedOrdersHoldATicketThatMovesWithItAndEnds() throws Exception {
        ConstructEntity c = raise();
        order(c, o -> o.putBoolean("keepLoaded", true));
        S.run("tick 20");
        // The ticket is on the chunk the construct stands in, packed as a long.
        assertEquals(Set.of(c.chunkPosition().toLong()), tickets(c));
        // Under STAY orders the construct is expected to remain where it is teleported.
        order(c, o -> o.putString("mode", "STAY"));
        c.teleportTo(40.5, 64, 0.5);
        S.run("tick 20");
        // x 40.5 falls in chunk 40 >> 4 = 2, and z 0.5 falls in chunk 0, so the ticket has moved
        // off the chunk near the origin.
        assertEquals(Set.of(new ChunkPos(2, 0).toLong()), tickets(c), "the ticket follows it");
        order(c, o -> o.putBoolean("keepLoaded", false));
        S.run("tick 20");
        assertEquals(Set.of(), tickets(c));
        order(c, o -> o.putBoolean("keepLoaded", true));
        S.run("tick 20");
        c.hurt(c.damageSources().genericKill(), Float.MAX_VALUE);
        // This is checked with no tick after the kill, so the ticket has to be released as the
        // construct dies.
        assertEquals(Set.of(), tickets(c), "its death lets the chunk go");
    }

    @Test
    void aKillEarnsItSkillProgress() {
        ConstructEntity c = raise();
        double before = c.skills().progress(ConstructSkillTrees.POINTS);
        // Placed one block east of the construct, without AI and with half a point of health, the
        // foe dies from the single swing below.
        var foe = io.github.gartetec.waywardcraft.registry.WaywardEntities.HUMAN_AMAZON.get().create(c.level());
        foe.moveTo(c.getX() + 1, c.getY(), c.getZ());
        foe.setNoAi(true);
        c.level().addFreshEntity(foe);
        foe.setHealth(0.5F);
        c.doHurtTarget(foe); // its swing
        assertTrue(foe.isDeadOrDying());
        // The kill adds exactly 6 to the POINTS progress, within 0.001.
        assertEquals(before + 6, c.skills().progress(ConstructSkillTrees.POINTS), 0.001);
    }
}
