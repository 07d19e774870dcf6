/*
 * Buys nodes in the mod's angel, demon and human skill trees by sending the C2SUnlockSkillPayload
 * that the skill screen sends, and checks what each purchase does: abilities granted, race
 * changes, items consumed, effects and flags. become sets the race and sets a tree's points to an
 * exact amount, and unlock sends the payload and reports whether the node is now among the
 * unlocked ones. The server is booted once for the class and the first-login prompts are answered
 * once before any test. restore resets all three trees, zeroes their points, clears the special
 * child and Rit Zien data, ends disembodiment and empties effects and inventory, so every test
 * starts from the same state.
 */
package io.github.gartetec.waywardcraft.skill;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.network.C2SChooseNamePayload;
import io.github.gartetec.waywardcraft.network.C2SChooseRacePayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.angel.AngelTypes;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;
import io.github.gartetec.waywardcraft.races.special_child.SpecialType;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's skill trees (data/waywardcraft/skill_trees) as the skill screen buys a node: C2SUnlockSkillPayload. */
class SkillUnlockTest {
    /**
     * Static, so every test shares one server and one player.
     */
    private static final Start start = Start.boot("--op");
    /**
     * The trees that restore resets and empties of points after each test.
     */
    private static final List<String> TREES = List.of("angel", "demon", "human");

    @BeforeAll
    static void answerTheFirstLoginPrompts() {
        // Answered once, for the one shared player, before any test runs.
        PacketDistributor.sendToServer(new C2SChooseRacePayload(false));
        PacketDistributor.sendToServer(new C2SChooseNamePayload("Player", ""));
    }

    private static ResourceLocation wc(String path) {
        return ResourceLocation.fromNamespaceAndPath("waywardcraft", path);
    }

    private ServerPlayer become(SupernaturalRace race, String tree, int points) {
        ServerPlayer p = start.player();
        RaceAPI.getRaceFrom(p).setRace(race, false);
        // Sends the difference, so the balance ends at exactly points: with 3 held and 1 wanted it
        // sends "-2", and with 0 held and 5 wanted it sends "5".
        start.run("/skilltree points Player waywardcraft:" + tree + " " + (points - SkillAPI.getPoints(p, wc(tree))));
        return p;
    }

    private boolean unlock(String tree, String node) {
        // Returns true only when the node is stored as unlocked right after the send; a refused
        // purchase leaves it out.
        PacketDistributor.sendToServer(new C2SUnlockSkillPayload(wc(tree), node));
        return SkillAPI.getStorage(start.player()).getUnlocked(wc(tree)).contains(node);
    }

    private SupernaturalRace race() {
        return RaceAPI.getRaceFrom(start.player()).getRace().orElseThrow().getRace();
    }

    @AfterEach
    void restore() {
        // Points are zeroed after the reset, so whatever the reset leaves behind is cleared as
        // well.
        for (String tree : TREES) start.run("/skilltree reset Player waywardcraft:" + tree);
        ServerPlayer p = start.player();
        for (String tree : TREES) SkillAPI.addPoints(p, wc(tree), -SkillAPI.getPoints(p, wc(tree)));
        p.getPersistentData().remove(SpecialChild.KEY_SPECIAL);
        p.getPersistentData().remove(SpecialChild.KEY_TYPES);
        p.getPersistentData().remove(AngelTypes.KEY_RIT_ZIEN);
        start.run("/waywardcraft reset Player");
        SpecialChild.resync(p);
        // A test may leave the player out of its body, so it is put back before the next test.
        if (PossessionAPI.isDisembodied(p)) PossessionAPI.embody(p);
        p.removeAllEffects();
        p.getInventory().clearContent();
        start.take();
    }

    @Test
    void anAngelBuysSmiteWithAPoint() {
        // A Leviathan has a point to spend but is refused; a God with no points is refused; a God
        // with one point succeeds and spends it.
        ServerPlayer p = become(WaywardRaces.LEVIATHAN.get(), "angel", 1);
        assertFalse(unlock("angel", "smite"), "the angel tree is for angels");
        become(WaywardRaces.GOD.get(), "angel", 0);
        assertFalse(unlock("angel", "smite"), "no point to spend");
        become(WaywardRaces.GOD.get(), "angel", 1);
        assertTrue(unlock("angel", "smite"));
        assertTrue(AbilityAPI.getAbilitiesFrom(p).getAbility(WaywardAbilities.SMITE.get()).isPresent());
        assertEquals(0, SkillAPI.getPoints(p, wc("angel")));
    }

    @Test
    void aDemonBecomesACrossroadsDemonForFivePoints() {
        // Four points are refused and five succeed, so the node costs five.
        become(WaywardRaces.DEMON.get(), "demon", 4);
        assertFalse(unlock("demon", "crossroads_demon"));
        assertSame(WaywardRaces.DEMON.get(), race());
        become(WaywardRaces.DEMON.get(), "demon", 5);
        assertTrue(unlock("demon", "crossroads_demon"));
        assertSame(WaywardRaces.CROSSROADS_DEMON.get(), race());
    }

    @Test
    void offeringArchAngelBloodTakesTheBottle() {
        // With zero points the purchase still succeeds once the bottle is held, so only the item
        // gates this node.
        ServerPlayer p = become(WaywardRaces.GOD.get(), "angel", 0);
        assertFalse(unlock("angel", "offer_archangel_blood_prideful"), "no blood to offer");
        p.getInventory().add(new ItemStack(WaywardItems.ARCHANGEL_BLOOD_PRIDEFUL.get()));
        assertTrue(unlock("angel", "offer_archangel_blood_prideful"));
        assertTrue(p.getInventory().items.stream().noneMatch(s -> s.is(WaywardItems.ARCHANGEL_BLOOD_PRIDEFUL.get())));
    }

    @Test
    void aBruteSpecialChildGrowsStrongThenImmune() {
        // Six points are enough for all four brute nodes bought below.
        ServerPlayer p = become(WaywardRaces.HUMAN.get(), "human", 6);
        assertFalse(unlock("human", "brute_strength"), "only a brute special child");
        SpecialChild.make(p, SpecialType.BRUTE);
        for (String node : List.of("brute_strength", "brute_toughness", "brute_speed", "brute_immunity")) {
            assertTrue(unlock("human", node), node);
        }
        // Gives the passive nodes a second of ticks to apply their effects.
        start.run("tick 20");
        assertTrue(p.hasEffect(MobEffects.DAMAGE_BOOST), "passive strength");
        p.addEffect(new MobEffectInstance(MobEffects.POISON, 100));
        assertFalse(p.hasEffect(MobEffects.POISON), "immune to harmful effects");
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 100));
        assertTrue(p.hasEffect(MobEffects.NIGHT_VISION), "beneficial effects still apply");
    }

    @Test
    void anAwakenedRitZienStaysOne() {
        ServerPlayer p = become(WaywardRaces.ANGEL.get(), "angel", 0);
        // The command route; its output lines are joined so "Unlocked" can be found in any of
        // them.
        assertTrue(String.join("\n", start.run("/skilltree unlock Player waywardcraft:angel rit_zien_awakening")).contains("Unlocked"));
        assertSame(WaywardRaces.RIT_ZIEN.get(), race());
        // Resets the race by hand to check that the flag brings Rit Zien back.
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.ANGEL.get(), false);
        start.run("tick 20");
        assertSame(WaywardRaces.RIT_ZIEN.get(), race(), "the Rit Zien flag re-asserts the race");
        // The awakening leaves exactly one point in AngelTypes.CUR_RIT_ZIEN.
        assertEquals(1, SkillAPI.getPoints(p, AngelTypes.CUR_RIT_ZIEN));
    }
}
