/*
 * Drives abilities through the same network path as a client's key presses, on one game booted
 * once and shared by every test. Each test learns an ability for the single player and sends an
 * action payload. It then advances the game with "tick N" and checks effects, energy, grace, soul,
 * health or messages. Because the player and world are shared, restore must undo each test's race,
 * abilities, effects, held item, skill tree, body, position and energy. It also clears nearby
 * mobs, so the next test starts from a human with full energy.
 */
package io.github.gartetec.waywardcraft.ability;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.waywardcraft.races.magic.PrayerAbility;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Non-spell abilities as the client's key presses reach them: C2SAbilityActionPayload (0 press, 1 release, 2 toggle). */
class AbilityActionTest {
    /**
     * Static, so every test and the BeforeAll hook see one booted game and one player, and state
     * leaks between tests unless restore clears it.
     */
    private static final Start start = Start.boot("--op");

    @org.junit.jupiter.api.BeforeAll
    static void spendTheRitZienRoll() {
        // The angel tree's once-ever Rit Zien roll (20%) is spent, so no tick turns an angel into one mid-test.
        io.github.gartetec.akosevilskilltree.SkillAPI.markRolled(start.player(),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel"), "rit_zien_awakening");
    }

    /**
     * Returns the shared player so a test can learn and act in one line; learning twice just
     * re-adds the ability.
     */
    private ServerPlayer learn(SupernaturalAbility ability) {
        ServerPlayer p = start.player();
        AbilityAPI.getAbilitiesFrom(p).learnAbility(ability);
        return p;
    }

    /**
     * The trailing two zeros are sent unchanged in every test. The result is whatever start.take()
     * has gathered by then, which the tests compare with chat text.
     */
    private List<String> send(SupernaturalAbility ability, int action) {
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(ability.getRegistryName(), action, 0, 0));
        return start.take();
    }

    @AfterEach
    void restore() {
        ServerPlayer p = start.player();
        p.getPersistentData().remove(io.github.gartetec.waywardcraft.races.special_child.SpecialChild.KEY_SPECIAL);
        p.getPersistentData().remove(io.github.gartetec.waywardcraft.races.special_child.SpecialChild.KEY_TYPES);
        io.github.gartetec.waywardcraft.races.special_child.SpecialChild.resync(p);
        Abilities abilities = AbilityAPI.getAbilitiesFrom(p);
        abilities.getLearnedAbilities().values().forEach(i -> abilities.forgetAbility(i.getAbility()));
        p.removeAllEffects();
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // Resetting the angel tree also clears the spent Rit Zien roll, so the roll has to be
        // marked again straight after.
        start.run("/skilltree reset Player waywardcraft:angel");
        spendTheRitZienRoll(); // (the reset makes it rollable again)
        // Setting the race back to human does not give a body back to a player whom an angel or
        // demon race left formless, hence the explicit embody.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
        if (io.github.gartetec.waywardcraft.possession.PossessionAPI.isDisembodied(p)) io.github.gartetec.waywardcraft.possession.PossessionAPI.embody(p);
        p.moveTo(0.5, 64, 0.5, 0, 0);
        // Tests drain or zero the energy, so it is refilled to the maximum for the next one.
        EnergyAPI.getEnergyFrom(p).setEnergy(EnergyAPI.getMaxEnergy(p));
        // A human smitten dead may leave a vengeful ghost where the next target stands.
        p.serverLevel().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(16)).forEach(Mob::discard);
    }

    @Test
    void invisibilityToggleDrainsEnergyAndEnds() {
        SupernaturalAbility invis = WaywardAbilities.DJINN_INVISIBILITY.get();
        ServerPlayer p = learn(invis);
        // With only 10 energy, one tick of the toggle shows a drop below 10.
        EnergyAPI.getEnergyFrom(p).setEnergy(10);
        send(invis, 2);
        start.run("tick 1");
        assertTrue(p.hasEffect(MobEffects.INVISIBILITY));
        assertTrue(EnergyAPI.getEnergy(p) < 10);
        // Toggling off removes the effect at once, with no tick in between.
        send(invis, 2);
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void pressedChatSpellAbilityTellsItsCommand() {
        learn(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        assertTrue(send(WaywardAbilities.LONG_RANGE_TELEPORT.get(), 0).get(0).contains("/waywardcraft spell long_teleport"));
        learn(WaywardAbilities.ENTER_HEAVEN.get());
        // All lines are joined here because the command text need not be the first line sent back.
        assertTrue(String.join("\n", send(WaywardAbilities.ENTER_HEAVEN.get(), 0)).contains("/waywardcraft spell enter_heaven"));
    }

    @Test
    void invisibilityRefusedWithoutEnergy() {
        SupernaturalAbility invis = WaywardAbilities.DJINN_INVISIBILITY.get();
        ServerPlayer p = learn(invis);
        EnergyAPI.getEnergyFrom(p).setEnergy(0);
        send(invis, 2);
        start.run("tick 1");
        // The toggle must stay off, not just fail to apply its effect.
        assertFalse(AbilityAPI.getAbilitiesFrom(p).getAbility(invis).orElseThrow().isToggled());
        assertFalse(p.hasEffect(MobEffects.INVISIBILITY));
    }

    @Test
    void heldSmiteBurnsTheTargetThenCoolsDown() {
        ServerPlayer p = start.player();
        // God is angel tier 4 in RaceUtil.angelTier, so Smite is allowed where a human is refused.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.GOD.get(), false);
        SupernaturalAbility smite = WaywardAbilities.SMITE.get();
        learn(smite);
        GraceAPI.addGrace(p, 20);
        // The player stands at z 0.5 facing +z (yaw 0), and the target stands at z 3.0, 2.5 blocks
        // ahead. A pitch of 30 tilts the view down toward its body.
        p.moveTo(0.5, 64, 0.5, 0, 30);
        Mob target = WaywardEntities.HUMAN.get().create(p.level());
        target.moveTo(0.5, 64, 3.0, 0, 0);
        p.level().addFreshEntity(target);
        target.setNoAi(true); // a still target
        send(smite, 0);
        start.run("tick 3");
        assertTrue(target.getHealth() < target.getMaxHealth() || !target.isAlive(), "smite hurts what the angel looks at");
        send(smite, 1);
        assertFalse(AbilityAPI.getAbilitiesFrom(p).press(smite.getRegistryName(), 0, 0), "cooldown after release");
        target.discard();
    }

    @Test
    void aBodylessAngelsChargedSmiteLandsWhereADemonsBlowDoesNot() {
        ServerPlayer p = start.player();
        // The angel race starts formless, so this Smite comes from the bodyless path, which
        // charges before it strikes.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        start.run("/skilltree unlock Player waywardcraft:angel smite");
        GraceAPI.addGrace(p, 20);
        p.moveTo(0.5, 64, 0.5, 0, 30);
        net.minecraft.world.entity.Mob target = WaywardEntities.HUMAN.get().create(p.level());
        target.moveTo(0.5, 64, 3.0, 0, 0);
        p.level().addFreshEntity(target);
        target.setNoAi(true);
        double grace = GraceAPI.getGrace(p);
        send(WaywardAbilities.SMITE.get(), 0);
        // Tick 39 is just short of two seconds at 20 ticks a second; 4 more ticks (43 in all) pass
        // the charge.
        start.run("tick 39");
        assertEquals(target.getMaxHealth(), target.getHealth(), "a bodyless soul charges for two seconds");
        start.run("tick 4");
        assertTrue(target.getHealth() < target.getMaxHealth(), "the charged smite hurts the human");
        assertTrue(GraceAPI.getGrace(p) < grace, "and costs grace");
        send(WaywardAbilities.SMITE.get(), 1);
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        float hp = target.getHealth();
        // Zeroing the hurt cooldown left by the Smite means an unchanged health can only come from
        // the blow itself being refused.
        target.invulnerableTime = 0;
        p.attack(target);
        assertEquals(hp, target.getHealth(), "a bodyless demon's blow does not land");
        target.discard();
    }

    @Test
    void smiteRefusedToHumans() {
        // restore left the player human, and the grace shows that the refusal is about race, not
        // cost.
        ServerPlayer p = learn(WaywardAbilities.SMITE.get());
        GraceAPI.addGrace(p, 20);
        assertFalse(AbilityAPI.getAbilitiesFrom(p).press(WaywardAbilities.SMITE.getId(), 0, 0));
    }

    @Test
    void prayerBlessesThePotionForSoul() {
        SupernaturalAbility prayer = WaywardAbilities.PRAYER.get();
        ServerPlayer p = learn(prayer);
        SoulAPI.getSoulFrom(p).setSoul(30);
        // With an empty hand, the first press only tells the player what to hold and takes no
        // soul.
        assertEquals(List.of("Hold a potion, splash potion, lingering potion or tipped arrow to bless it."), send(prayer, 0));
        ItemStack potion = new ItemStack(Items.POTION);
        p.setItemInHand(InteractionHand.MAIN_HAND, potion);
        assertEquals(30, SoulAPI.getSoul(p), 0.001, "a wrong item costs no soul");
        send(prayer, 1);
        start.run("tick 1");
        assertEquals(List.of("The item glows with a holy blessing."), send(prayer, 0));
        assertTrue(PrayerAbility.isBlessed(p.getMainHandItem()));
        // The blessing costs 25 soul: 30 before, about 5 after.
        assertEquals(5, SoulAPI.getSoul(p), 0.1);
        ItemStack second = new ItemStack(Items.POTION);
        p.setItemInHand(InteractionHand.MAIN_HAND, second);
        send(prayer, 1);
        start.run("tick 60");
        // With 10 soul, below the 25 a blessing took, the second potion stays unblessed.
        SoulAPI.getSoulFrom(p).setSoul(10);
        send(prayer, 0);
        assertFalse(PrayerAbility.isBlessed(second), "too little soul");
    }

    @Test
    void onlyBindablePowersTakeAKeySlot() {
        ServerPlayer p = learn(WaywardAbilities.DJINN_INVISIBILITY.get());
        learn(WaywardAbilities.LONG_RANGE_TELEPORT.get());
        var keys = io.github.gartetec.supernaturalcore.keybind.KeybindAPI.getDataFrom(p);
        // The slot read back matches the payload's second number: 1 here and 2 below.
        PacketDistributor.sendToServer(new io.github.gartetec.supernaturalcore.network.C2SKeybindPayload(0, 1, 0, WaywardAbilities.DJINN_INVISIBILITY.getId()));
        assertEquals(WaywardAbilities.DJINN_INVISIBILITY.getId(), keys.getSlotAbility(1));
        PacketDistributor.sendToServer(new io.github.gartetec.supernaturalcore.network.C2SKeybindPayload(0, 2, 0, WaywardAbilities.LONG_RANGE_TELEPORT.getId()));
        assertNotEquals(WaywardAbilities.LONG_RANGE_TELEPORT.getId(), keys.getSlotAbility(2), "long-range teleport is spoken, not bound");
    }
}
