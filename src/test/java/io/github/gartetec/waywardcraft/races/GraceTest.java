/*
 * Checks how grace works for angels and Gods: how they take damage, how damaged grace demotes and
 * restores a race, what eating grace or an enchanted golden apple does, and who can bottle blood.
 * Every test uses the single player of one booted Start. Each test sets a race through become,
 * changes health, grace or held items, runs ticks through start.run and asserts the result.
 * Because that player is shared, restore puts race, grace, the foreign-grace tag, inventory,
 * effects, health and hit cooldown back after every test.
 */
package io.github.gartetec.waywardcraft.races;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.grace.GraceItemData;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Grace and the angels: GraceSystem's damage rules, upkeep, eating grace; AngelTypes' blood. */
class GraceTest {
    /**
     * Booted once for the class with --op. All tests, the tick command and the reset command run
     * through this one instance and its player.
     */
    private static final Start start = Start.boot("--op");

    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        // Answers the race prompt with false and the name prompt with "Player", the name that the
        // reset command in restore targets.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
        // The angel tree's once-ever Rit Zien roll (20%) is spent, so no tick turns an angel into one mid-test.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(start.player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "rit_zien_awakening");
    }

    /**
     * Sets the race with false as the second argument and returns the shared player, so each call
     * replaces whatever race the previous step left.
     */
    private ServerPlayer become(SupernaturalRace race) {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(race, false);
        return p;
    }

    /** The player eats or drinks what is in the main hand, as a right click held until done. */
    private void consume(ServerPlayer p, ItemStack stack) {
        // The stack must be in the main hand because useItem is called for MAIN_HAND. The forty
        // ticks that follow are the right click held until the item is finished.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        p.gameMode.useItem(p, p.level(), stack, InteractionHand.MAIN_HAND);
        start.run("tick 40");
    }

    @AfterEach
    void restore() {
        // The reset command runs first, and then the state it may leave is cleared by hand.
        start.run("/waywardcraft reset Player");
        ServerPlayer p = start.player();
        // A race set during a test can leave the player bodyless, so the body is restored before
        // the next test.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        GraceAPI.setDamagedGrace(p, 0);
        // Drops the tag that the foreign-grace case can leave on the player.
        p.getPersistentData().remove("waywardcraft:foreign_grace");
        p.getInventory().clearContent();
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        // With the hit cooldown at zero, the next test's first hurt call is not ignored.
        p.invulnerableTime = 0;
    }

    @Test
    void angelsTakeAQuarterOfMundaneDamageAndBladesHurtGrace() {
        ServerPlayer p = become(WaywardRaces.GOD.get());
        p.setHealth(100);
        // Worked case: a generic 20 is quartered to 5, so health goes from 100 to 95.
        p.hurt(p.damageSources().generic(), 20);
        assertEquals(95, p.getHealth(), 0.001);
        // Clears the hit cooldown between blows, since Minecraft otherwise ignores a second hurt
        // that comes inside the invulnerability window.
        p.invulnerableTime = 0;
        // Fire is taken in full, so 95 minus 20 leaves 75.
        p.hurt(p.damageSources().onFire(), 20);
        assertEquals(75, p.getHealth(), 0.001, "fire is not quartered");
        p.invulnerableTime = 0;
        // A HUMAN entity is placed beside the player and given the angel blade, so the mob-attack
        // source comes from a blade bearer.
        net.minecraft.world.entity.LivingEntity bladeBearer = WaywardEntities.HUMAN.get().create(p.level());
        bladeBearer.moveTo(1.5, 64, 0.5, 0, 0);
        p.level().addFreshEntity(bladeBearer);
        bladeBearer.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(WaywardItems.ANGEL_BLADE.get()));
        // Damaged grace starts at 0 here, and the assertion expects this blow of 4 to raise it to
        // exactly 1.
        p.hurt(p.damageSources().mobAttack(bladeBearer), 4);
        assertEquals(1, GraceAPI.getDamagedGrace(p), 0.001, "an angel blade damages grace");
        bladeBearer.discard();
    }

    @Test
    void fullyDamagedGraceDemotesAndRecoveryRestores() {
        ServerPlayer p = become(WaywardRaces.ANGEL.get());
        // Damaged grace equal to the raw maximum leaves no grace, and a single tick is expected to
        // demote the angel to GRACELESS_ANGEL.
        GraceAPI.setDamagedGrace(p, GraceAPI.getRawMaxGrace(p));
        start.run("tick 1");
        assertSame(WaywardRaces.GRACELESS_ANGEL.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        // Bringing damaged grace down to 50 is expected to give back ANGEL on the next tick.
        GraceAPI.setDamagedGrace(p, 50);
        start.run("tick 1");
        assertSame(WaywardRaces.ANGEL.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        become(WaywardRaces.GOD.get());
        // A God repairs grace each tick (before the check), so the hits must go past the max.
        GraceAPI.setDamagedGrace(p, GraceAPI.getRawMaxGrace(p) + 1);
        start.run("tick 1");
        assertSame(WaywardRaces.HUMAN.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace(), "a God without grace falls to human");
    }

    @Test
    void eatingGraceRestoresTheGracelessOrLendsForeignGrace() {
        ServerPlayer p = become(WaywardRaces.GRACELESS_ANGEL.get());
        // The graceless angel starts at 95 damaged grace and eats grace marked with its own UUID.
        // The race is expected to return to ANGEL, with damaged grace at 90 or less.
        GraceAPI.setDamagedGrace(p, 95);
        ItemStack own = new ItemStack(WaywardItems.GRACE_ITEM.get());
        GraceItemData.setOwner(own, p.getUUID());
        consume(p, own);
        assertSame(WaywardRaces.ANGEL.get(), RaceAPI.getRaceFrom(p).getRace().orElseThrow().getRace());
        assertTrue(GraceAPI.getDamagedGrace(p) <= 90, "own grace heals damaged grace");
        become(WaywardRaces.HUMAN.get());
        GraceAPI.setDamagedGrace(p, 0);
        ItemStack foreign = new ItemStack(WaywardItems.GRACE_ITEM.get());
        // A random UUID makes the grace foreign. The human starts at 0 damaged grace and is
        // expected to end below -20.
        GraceItemData.setOwner(foreign, UUID.randomUUID());
        consume(p, foreign);
        assertTrue(GraceAPI.getDamagedGrace(p) < -20, "foreign grace is borrowed as negative damage");
    }

    @Test
    void enchantedGoldenAppleRegeneratesOnlyAngelicGrace() {
        ServerPlayer p = become(WaywardRaces.GOD.get());
        // Only the GOD case should gain grace regeneration from the apple.
        consume(p, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
        assertTrue(p.hasEffect(WaywardEffects.GRACE_REGENERATION));
        // Clears effects so that the human case's result is judged on its own.
        p.removeAllEffects();
        become(WaywardRaces.HUMAN.get());
        consume(p, new ItemStack(Items.ENCHANTED_GOLDEN_APPLE));
        assertFalse(p.hasEffect(WaywardEffects.GRACE_REGENERATION));
    }

    @Test
    void archAngelBottlesItsOwnBlood() {
        ServerPlayer p = become(WaywardRaces.ARCH_ANGEL.get());
        // The player is re-embodied in case the race change left it bodyless before the bottle is
        // used.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.IRON_SWORD));
        ItemStack bottle = new ItemStack(Items.GLASS_BOTTLE);
        p.setItemInHand(InteractionHand.MAIN_HAND, bottle);
        // Health is read before the use so that the blood's cost shows as a drop.
        float health = p.getHealth();
        p.gameMode.useItem(p, p.level(), bottle, InteractionHand.MAIN_HAND);
        assertTrue(p.getHealth() < health, "the blood costs health");
        // The used bottle stack is expected to be used up, and an ArchAngelBloodItem should appear
        // among the inventory items.
        assertTrue(bottle.isEmpty());
        assertTrue(p.getInventory().items.stream().anyMatch(s -> s.getItem() instanceof io.github.gartetec.waywardcraft.item.ArchAngelBloodItem));
        p.invulnerableTime = 0;
        // The same use as SERAPHIM must leave the second bottle untouched.
        become(WaywardRaces.SERAPHIM.get());
        ItemStack second = new ItemStack(Items.GLASS_BOTTLE);
        p.setItemInHand(InteractionHand.MAIN_HAND, second);
        p.gameMode.useItem(p, p.level(), second, InteractionHand.MAIN_HAND);
        assertFalse(second.isEmpty(), "only an Arch Angel can bottle its blood");
    }
}
