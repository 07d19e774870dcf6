/*
 * Checks that the brewing recipes built by the booted server include awkward potion plus poppy
 * making poppy extract, by searching its potion mixes for one whose input, ingredient and output
 * all match by identity.
 */
package io.github.gartetec.waywardcraft.event;

import static org.junit.jupiter.api.Assertions.*;

import io.github.gartetec.waywardcraft.example.Start;
import io.github.gartetec.waywardcraft.registry.WaywardPotions;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

/** The brewing stand's recipes, as the server gathers them when it builds them: awkward + poppy. */
class PoppyBrewingTest {
    @Test
    void anAwkwardPotionWithAPoppyBrewsPoppyExtract() {
        PotionBrewing brewing = Start.boot("--op").server.potionBrewing();
        assertTrue(brewing.potionMixes().stream().anyMatch(m -> m.from() == Potions.AWKWARD
                && m.ingredient() == Items.POPPY && m.to().value() == WaywardPotions.POPPY_EXTRACT.get()));
    }
}
