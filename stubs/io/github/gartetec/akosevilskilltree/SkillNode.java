// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillNode: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * One node of a tree. {@code awaken} names a registered chance: such a node is not bought but
 * rolled once, when it becomes reachable.
 */
public record SkillNode(String id, Component title, Component description, int x, int y, String frame,
        ItemStack icon, boolean root, List<String> parents, boolean alwaysVisible, boolean displayOnly,
        @Nullable ResourceLocation awaken, Cost cost, List<SkillCondition> conditions, List<SkillReward> rewards) {

    public record Cost(int points, int xpLevels, List<ItemRequirement> items) {}

    public record ItemRequirement(Item item, int count) {
        public Component displayName() {
            return new ItemStack(item).getHoverName();
        }

        public boolean matches(ItemStack stack) {
            return stack.is(item);
        }
    }
}
