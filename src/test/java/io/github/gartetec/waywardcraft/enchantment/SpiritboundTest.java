/*
 * Checks that an item with the Spiritbound enchantment, fetched by key from the registry loaded
 * from data, stays with a disembodied demon. Slot 0 gets an enchanted bone and slot 1 a plain one.
 * Making the player a demon leaves it disembodied, and one tick later only the same enchanted
 * stack instance remains while slot 1 is empty. The race is set back to human at the end.
 */
package io.github.gartetec.waywardcraft.enchantment;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** The enchantments come from data: a bodyless demon drops everything but its spiritbound things. */
class SpiritboundTest {
    @Test
    void aBodylessDemonKeepsOnlyItsSpiritboundItems() {
        Start s = Start.boot("--op");
        ServerPlayer p = s.player();
        ItemStack bound = new ItemStack(Items.BONE);
        // getHolderOrThrow throws if the enchantment is missing from the registry, so this line
        // also checks that it was loaded.
        bound.enchant(p.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(WaywardEnchantments.SPIRITBOUND), 1);
        p.getInventory().setItem(0, bound);
        p.getInventory().setItem(1, new ItemStack(Items.BONE));
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.DEMON.get(), false);
        assertTrue(PossessionAPI.isDisembodied(p));
        s.run("tick 1");
        assertSame(bound, p.getInventory().getItem(0));
        assertTrue(p.getInventory().getItem(1).isEmpty());
        RaceAPI.getRaceFrom(p).setRace(WaywardRaces.HUMAN.get(), false);
    }
}
