// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionBrewing: only what WaywardCraft uses.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

/** The brewing stand's recipes: potion + ingredient -> potion. */
public class PotionBrewing {
    private final List<Mix> potionMixes;

    PotionBrewing(List<Mix> potionMixes) {
        this.potionMixes = potionMixes;
    }

    public List<Mix> potionMixes() {
        return potionMixes;
    }

    public record Mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) {
    }

    public static class Builder {
        private final List<Mix> potionMixes = new ArrayList<>();

        /**
         * Every mix is added. Minecraft skips a mix whose potions are not enabled by the builder's
         * feature flags.
         */
        public void addMix(Holder<Potion> input, Item ingredient, Holder<Potion> output) {
            potionMixes.add(new Mix(input, ingredient, output));
        }

        public PotionBrewing build() {
            return new PotionBrewing(List.copyOf(potionMixes));
        }
    }
}
