package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAbility;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * A {@link SpellAbility} that <em>speaks</em> instead of casting.
 *
 * <p>Pressing it does not cast the spell; it tells the player in chat how the
 * spell is spoken, then puts the slot on a short cooldown.
 */
public class ChatSpellAbility extends SpellAbility {
    private final String usage;

    /** @param usage the spoken form of the spell shown to the player. */
    public ChatSpellAbility(Supplier<Spell> spell, String usage) {
        super(spell);
        this.usage = usage;
    }

    /**
     * Never refused, so every press reaches onPressed even when the spell itself could not be
     * cast.
     */
    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        // Always usable; pressing only shows the usage.
        return true;
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Nothing happens on the client or for non-player users.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        player.sendSystemMessage(Component.literal("This one is spoken: ")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(usage).withStyle(ChatFormatting.YELLOW)));
        // A 20-tick (one second) cooldown on the slot for the pressed mode, which keeps repeated
        // presses from spamming chat.
        instance.setCooldown(mode, 20);
    }
}
