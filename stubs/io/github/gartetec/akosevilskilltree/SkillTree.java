// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillTree: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A tree of nodes, bought with its own currency and open to those who meet its conditions. */
public record SkillTree(ResourceLocation id, Component title, ItemStack icon, ResourceLocation pointsId, Component pointsName,
        ResourceLocation background, List<SkillCondition> conditions, Map<String, SkillNode> skills) {

    public boolean isAvailable(Player player) {
        for (SkillCondition condition : conditions) {
            if (!condition.test(player)) return false;
        }
        return true;
    }
}
