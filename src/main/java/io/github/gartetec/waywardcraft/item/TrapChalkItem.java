/*
 * A chalk block item for drawing a trap circle. Before normal BlockItem placement it checks
 * whether the player knows the Spell given by the supplier. Players in creative or at permission
 * level 2 or higher skip the check, and so does a placement with no player.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/**
 * Draws a trap circle, tied to the {@link Spell} it needs. Only players who know that spell can draw it; creative
 * players and operators skip the check.
 */
public class TrapChalkItem extends BlockItem {

    /**
     * A supplier, so the spell is looked up only when a placement is checked.
     */
    private final Supplier<Spell> spell;

    public TrapChalkItem(Block block, Supplier<Spell> spell, Item.Properties properties) {
        super(block, properties);
        this.spell = spell;
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        Player player = context.getPlayer();
        // The placement is refused only when there is a player who is not in creative, has no
        // level 2 permission and does not know the spell.
        if (player != null && !player.getAbilities().instabuild && !player.hasPermissions(2)
                && !SpellAPI.knows(player, spell.get())) {
            // The refusal message is sent from the server only, as an action-bar message since the
            // flag is true.
            if (!context.getLevel().isClientSide()) {
                player.displayClientMessage(Component.literal("You don't know how to draw this.")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        // Once the check passes, placement is ordinary BlockItem behaviour.
        return super.place(context);
    }
}
