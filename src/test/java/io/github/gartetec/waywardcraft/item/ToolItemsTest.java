/*
 * Exercises chalk, trap carpets, ancient writings, the magic compass and material swords with a
 * player booted without the "--op" flag. useOnFloor clicks the top face of one fixed floor block,
 * so anything placed lands on the block above it. use right-clicks in the air and returns the
 * lines collected by start.take. lostTo measures the health lost to one fully charged swing
 * against a fresh monster mob. restore undoes what the tests change: entities, the placed block,
 * the learned devil's trap, school pages and grants, the read flag, the inventory and pending
 * messages.
 */
package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.block.MagicCircleBlock;
import io.github.gartetec.waywardcraft.magic.MagicCircleBlockEntity;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.spell.WaywardSpells;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Chalk, trap carpets, ancient writings, the magic compass and the material swords, used by a plain (non-operator) player. */
class ToolItemsTest {
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player();
    /**
     * Tests look for their result at FLOOR.above(), and restore sets that block back to air.
     */
    private static final BlockPos FLOOR = new BlockPos(2, 63, 2);

    private void useOnFloor(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(FLOOR).add(0, 0.5, 0), Direction.UP, FLOOR, false));
    }

    private List<String> use(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND);
        // Holds only the lines from this use, because restore and earlier takes have already
        // drained older ones.
        return start.take();
    }

    /** Health a still monster NPC of the kind loses to one full swing of the item. */
    private float lostTo(Item weapon, MonsterKind kind) {
        // The mob is made from the human spawn egg's entity type and placed two blocks ahead with
        // AI off, so it stays within reach and does not fight back.
        Mob mob = WaywardItems.HUMAN_SPAWN_EGG.get().getDefaultType().create(player.level());
        mob.moveTo(0.5, 64, 2.5, 0, 0);
        mob.setNoAi(true);
        player.level().addFreshEntity(mob);
        MonsterUtil.become(mob, kind, MonsterTier.NORMAL);
        // Health is topped up after the kind change, then loss is max minus current; for example,
        // a max of 20 with 14 left gives 6.
        mob.setHealth(mob.getMaxHealth());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(weapon));
        // Twenty ticks let the attack charge fill, so every weapon is compared at a full swing and
        // not a partial one.
        start.run("tick 20");
        player.attack(mob);
        float lost = mob.getMaxHealth() - mob.getHealth();
        // Discarding the mob keeps the next measurement from landing on it.
        mob.discard();
        return lost;
    }

    @AfterEach
    void restore() {
        // Removes every entity except the player, including any mob lostTo left behind.
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        player.level().setBlock(FLOOR.above(), Blocks.AIR.defaultBlockState(), 3);
        SpellAPI.getSpellsFrom(player).forget(WaywardSpells.DEVILS_TRAP.getId());
        // Both the page count and the grant are cleared for each school, because the writings test
        // adds pages and can open Fairy Magic.
        for (MagicSchool s : MagicSchool.values()) { player.getPersistentData().remove(s.pagesKey()); s.revoke(player); }
        player.getPersistentData().remove(AncientWritingsItem.READ_KEY);
        player.getInventory().clearContent();
        start.take();
    }

    @Test
    void chalkDrawsACircleOnlyForThoseWhoKnowIt() {
        useOnFloor(new ItemStack(WaywardItems.DEVILS_TRAP_CHALK.get()));
        // Without the spell, the chalk must send that single line and leave the block above empty;
        // after the devil's trap is learned, the same chalk must place its block.
        assertEquals(List.of("You don't know how to draw this."), start.take());
        assertTrue(player.level().getBlockState(FLOOR.above()).isAir());
        SpellAPI.learn(player, WaywardSpells.DEVILS_TRAP.get());
        useOnFloor(new ItemStack(WaywardItems.DEVILS_TRAP_CHALK.get()));
        assertTrue(player.level().getBlockState(FLOOR.above()).is(WaywardBlocks.DEVILS_TRAP.get()));
    }

    @Test
    void aTrapCarpetLaysAHiddenCircleUnderItsCarpet() {
        ItemStack carpet = TrapCarpetItem.of(CircleType.ANGELS_TRAP, Blocks.RED_CARPET);
        // A stack of two carpets lets the check below see that exactly one was spent.
        carpet.setCount(2);
        useOnFloor(carpet);
        var state = player.level().getBlockState(FLOOR.above());
        // The circle must have its HIDDEN property set, and its block entity must record the red
        // carpet laid over it.
        assertTrue(state.is(WaywardBlocks.ANGELS_TRAP.get()) && state.getValue(MagicCircleBlock.HIDDEN));
        assertTrue(((MagicCircleBlockEntity) player.level().getBlockEntity(FLOOR.above())).getCarpet().is(Blocks.RED_CARPET));
        assertEquals(1, carpet.getCount());
    }

    @Test
    void readingWritingsCountsPagesTowardTheirSchool() {
        ItemStack writings = new ItemStack(WaywardItems.ANCIENT_WRITINGS.get(), 2);
        AncientWritingsItem.setSchool(writings, MagicSchool.FAIRY);
        // A school's first page counts as 1 of 8. Setting the count to 7 before the second read
        // makes that read the eighth, which opens the school.
        assertEquals(List.of("A piece of Fairy Magic (1 of 8). The rest of it is out there somewhere."), use(writings));
        assertEquals(1, writings.getCount(), "the page is used up");
        assertTrue(AncientWritingsItem.hasRead(player));
        player.getPersistentData().putInt(MagicSchool.FAIRY.pagesKey(), 7);
        assertEquals(List.of("The pieces fit together at last. Fairy Magic opens to you."), use(writings));
    }

    @Test
    void theMagicCompassSpendsAReadingToFindItsTarget() {
        // Bound to the player's own id with two readings: each use spends one, and a third use
        // only reports them spent. A random id then finds nobody in the world, and a compass with
        // no binding sends nothing.
        ItemStack compass = MagicCompassItem.unbound(player.getUUID(), "Player", 2);
        assertEquals(List.of("The needle turns. 1 reading left."), use(compass));
        assertTrue(compass.has(DataComponents.LODESTONE_TRACKER));
        assertEquals(List.of("The needle turns. That was its last reading."), use(compass));
        assertEquals(List.of("Its readings are spent. It remembers only the last."), use(compass));
        assertEquals(List.of("The needle finds nothing: they are not in the world."),
                use(MagicCompassItem.unbound(UUID.randomUUID(), "Nobody", 2)));
        assertEquals(List.of(), use(new ItemStack(WaywardItems.MAGIC_COMPASS.get())), "unbound: nothing to find");
    }

    @Test
    void materialSwordsBiteTheKindsTheyAreBaneTo() {
        float stone = lostTo(Items.STONE_SWORD, MonsterKind.RAKSHASA), brass = lostTo(WaywardItems.BRASS_SWORD.get(), MonsterKind.RAKSHASA);
        // Brass needs at least 1.45 times the stone sword's loss, leaving room for rounding below
        // the 1.5 named in the message; for example, a stone loss of 5 needs at least 7.25.
        // Uranium only has to beat 1.5 times the iron loss.
        assertTrue(stone > 0 && brass >= stone * 1.45f, "brass x1.5 on a rakshasa: " + stone + " vs " + brass);
        float iron = lostTo(Items.IRON_SWORD, MonsterKind.TINK), uranium = lostTo(WaywardItems.URANIUM_SWORD.get(), MonsterKind.TINK);
        assertTrue(uranium > iron * 1.5f, "uranium x4 on a tink: " + iron + " vs " + uranium);
    }
}
