// Stand-in for NeoForge's net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.brewing;

import net.minecraft.world.item.alchemy.PotionBrewing;
import net.neoforged.bus.api.Event;

/** Posted when the brewing recipes are built; listeners add mixes to the builder. */
public class RegisterBrewingRecipesEvent extends Event {
    private final PotionBrewing.Builder builder;

    public RegisterBrewingRecipesEvent(PotionBrewing.Builder builder) {
        this.builder = builder;
    }

    public PotionBrewing.Builder getBuilder() {
        return builder;
    }
}
