/*
 * Blesses vanilla potion bottles through the prayer ability and checks who the holy burn reaches.
 * blessed learns prayer, fills the soul, puts a bottle in the main hand and sends the prayer
 * action, returning the blessed stack from the hand. still places idle humanoid NPCs, some turned
 * demon, that the drink and splash tests compare against the human player. restore discards every
 * other entity and undoes abilities, race, effects, inventory, health and position.
 */
package io.github.gartetec.waywardcraft.item;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.network.C2SAbilityActionPayload;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.soul.SoulAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Potions blessed by prayer: drunk, they burn a demon; thrown, they burn every demon nearby; a human feels nothing. */
class BlessedPotionTest {
    private final Start start = Start.boot("--op");
    private final ServerPlayer player = start.player();

    /** Holds a fresh bottle and blesses it with the prayer key, as the player does. */
    private ItemStack blessed(Item bottle) {
        // Prayer is learned and the soul set to 25 before each blessing; restore forgets it again.
        AbilityAPI.getAbilitiesFrom(player).learnAbility(WaywardAbilities.PRAYER.get());
        SoulAPI.getSoulFrom(player).setSoul(25);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(bottle));
        // The prayer action acts on the bottle in the main hand, which is why it is placed there
        // first; the zeros are the payload's other arguments.
        PacketDistributor.sendToServer(new C2SAbilityActionPayload(WaywardAbilities.PRAYER.get().getRegistryName(), 0, 0, 0));
        // The blessing must print exactly this one line, and take also clears it from the output.
        assertEquals(List.of("The item glows with a holy blessing."), start.take());
        return player.getMainHandItem();
    }

    private Mob still(double x, double z, boolean demon) {
        // An NPC with AI off, so it stays where it is put.
        Mob mob = WaywardEntities.HUMAN_AMAZON.get().create(player.level());
        mob.moveTo(x, 64, z, 0, 0);
        mob.setNoAi(true);
        player.level().addFreshEntity(mob);
        // The race is set only after the mob is added to the level, and the health is then reset
        // to full, so any later loss comes from the potion.
        if (demon) RaceAPI.getRaceFrom(mob).setRace(WaywardRaces.DEMON.get(), false);
        mob.setHealth(mob.getMaxHealth());
        return mob;
    }

    @AfterEach
    void restore() {
        for (Entity e : player.serverLevel().getAllEntities()) if (e != player) e.discard();
        Abilities abilities = AbilityAPI.getAbilitiesFrom(player);
        // Forgets every learned ability, which includes the prayer learned in blessed.
        abilities.getLearnedAbilities().values().forEach(i -> abilities.forgetAbility(i.getAbility()));
        RaceAPI.getRaceFrom(player).setRace(WaywardRaces.HUMAN.get(), false);
        player.removeAllEffects();
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.moveTo(0.5, 64, 0.5, 0, 0);
        start.take();
    }

    @Test
    void aBlessedPotionDrunkBurnsADemonAndNotAHuman() {
        ItemStack potion = blessed(Items.POTION);
        // Starts drinking; 40 ticks covers the drink before health and the hand are checked.
        player.gameMode.useItem(player, player.level(), potion, InteractionHand.MAIN_HAND);
        start.run("tick 40");
        assertEquals(player.getMaxHealth(), player.getHealth(), 0.01, "a blessing is nothing to a human");
        assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE), "drunk");
        // A demon player is a loose soul that holds nothing, so a still demon NPC drinks it (as mobs drink potions).
        Mob demon = still(0.5, 2.5, true);
        demon.setItemInHand(InteractionHand.MAIN_HAND, blessed(Items.POTION));
        // The NPC starts using the blessed potion in its main hand itself; the 40 ticks that
        // follow let it finish.
        demon.startUsingItem(InteractionHand.MAIN_HAND);
        start.run("tick 40");
        assertFalse(demon.getMainHandItem().is(Items.POTION), "drunk");
        assertTrue(demon.getHealth() < demon.getMaxHealth(), "the holy burn");
    }

    @Test
    void aBlessedSplashPotionBurnsTheDemonsNearbyAndNotAHuman() {
        // The demon stands two blocks along z and the human two blocks along x, both within the
        // splash around the player's feet.
        Mob demon = still(0.5, 2.5, true), human = still(2.5, 0.5, false);
        ItemStack splash = blessed(Items.SPLASH_POTION);
        player.moveTo(0.5, 64, 0.5, 0, 90); // looking down at its feet
        player.gameMode.useItem(player, player.level(), splash, InteractionHand.MAIN_HAND);
        // Twenty ticks let the thrown potion land and splash.
        start.run("tick 20");
        assertTrue(demon.getHealth() < demon.getMaxHealth(), "the holy burn");
        assertEquals(human.getMaxHealth(), human.getHealth(), 0.01, "a blessing is nothing to a human");
    }
}
