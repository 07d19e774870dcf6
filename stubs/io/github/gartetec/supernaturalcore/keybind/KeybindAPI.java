// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.keybind.KeybindAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.keybind;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class KeybindAPI {
    private KeybindAPI() {}

    public static KeybindData getDataFrom(Player player) {
        if (player == null) return null;
        return CoreAttachments.get(player, CoreAttachments.KEYBINDS);
    }

    /** Server side of C2SKeybindPayload: 0 bind, 1 cycle mode, 2 select preset. */
    public static void handle(ServerPlayer player, int action, int slot, int preset, ResourceLocation abilityId) {
        KeybindData data = getDataFrom(player);
        switch (action) {
            case 0 -> {
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(abilityId);
                if (ability == null || !ability.isBindable()) return;
                if (AbilityAPI.getAbilitiesFrom(player).getAbility(ability).isEmpty()) return;
                data.bind(slot, abilityId);
            }
            case 1 -> {
                SupernaturalAbility ability = AbilityAPI.getAbilityRegistry().get(abilityId);
                if (ability == null) return;
                SupernaturalAbilityInstance inst = AbilityAPI.getAbilitiesFrom(player).getAbility(ability).orElse(null);
                if (inst == null) return;
                int modes = Math.max(1, ability.getModes(inst));
                data.setMode(abilityId, Math.floorMod(data.getMode(abilityId) + 1, modes));
            }
            case 2 -> data.setActivePreset(preset);
            default -> { }
        }
    }
}
