// Stand-in for the akosevilskilltree mod's io.github.gartetec.akosevilskilltree.SkillAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.akosevilskilltree;

import io.github.gartetec.akosevilskilltree.network.S2CSkillSyncPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Points (whole, per currency), progress (100 makes a point), and unlocked nodes per player,
 * kept in the player's {@link SkillStorage} attachment and mirrored to its client.
 */
public final class SkillAPI {
    /** Progress that makes one point. */
    public static final double PROGRESS_PER_POINT = 100.0;
    private static final Map<ResourceLocation, ToDoubleFunction<Player>> CHANCES = new HashMap<>();

    private SkillAPI() {}

    public record Requirement(Component text, boolean met) {}

    static SkillStorage storage(Player player) {
        return player.getData(AkosEvilSkillTree.SKILLS);
    }

    @Nullable
    public static SkillStorage getStorage(ServerPlayer player) {
        return player.hasData(AkosEvilSkillTree.SKILLS) ? storage(player) : null;
    }

    public static int getPoints(Player player, ResourceLocation currency) {
        return storage(player).points.getOrDefault(currency, 0);
    }

    /** Adds (or with a negative delta, takes) points; never below zero. */
    public static void addPoints(ServerPlayer player, ResourceLocation currency, int delta) {
        SkillStorage s = storage(player);
        s.points.put(currency, Math.max(0, s.points.getOrDefault(currency, 0) + delta));
        sync(player);
    }

    public static double getProgress(Player player, ResourceLocation currency) {
        return storage(player).progress.getOrDefault(currency, 0.0);
    }

    /** Adds progress; each full {@link #PROGRESS_PER_POINT} turns into a point. */
    public static void addProgress(ServerPlayer player, ResourceLocation currency, double amount) {
        SkillStorage s = storage(player);
        double total = s.progress.getOrDefault(currency, 0.0) + amount;
        int whole = (int) Math.floor(total / PROGRESS_PER_POINT);
        if (whole > 0) s.points.put(currency, s.points.getOrDefault(currency, 0) + whole);
        s.progress.put(currency, Math.max(0, total - whole * PROGRESS_PER_POINT));
        sync(player);
    }

    /** Adds progress to the currency of every tree open to the player. */
    public static void addProgressToAvailable(ServerPlayer player, double amount) {
        for (SkillTree tree : SkillTreeManager.serverTrees()) {
            if (tree.isAvailable(player)) addProgress(player, tree.pointsId(), amount);
        }
    }

    public static boolean isUnlocked(Player player, SkillTree tree, SkillNode node) {
        return storage(player).unlocked.getOrDefault(tree.id(), Set.of()).contains(node.id());
    }

    private static boolean reachable(Player player, SkillTree tree, SkillNode node) {
        if (node.root() || node.parents().isEmpty()) return true;
        Set<String> unlocked = storage(player).unlocked.getOrDefault(tree.id(), Set.of());
        for (String parent : node.parents()) if (unlocked.contains(parent)) return true;
        return false;
    }

    public static boolean isVisible(Player player, SkillTree tree, SkillNode node) {
        return reachable(player, tree, node) || node.alwaysVisible() || isUnlocked(player, tree, node);
    }

    public static List<Requirement> requirements(Player player, SkillTree tree, SkillNode node) {
        List<Requirement> out = new ArrayList<>();
        if (!node.root() && !node.parents().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String p : node.parents()) {
                SkillNode parent = tree.skills().get(p);
                names.add(parent == null ? p : parent.title().getString());
            }
            out.add(new Requirement(Component.literal("After " + String.join(" / ", names)), reachable(player, tree, node)));
        }
        for (SkillCondition condition : tree.conditions()) out.add(new Requirement(condition.describe(player), condition.test(player)));
        for (SkillCondition condition : node.conditions()) out.add(new Requirement(condition.describe(player), condition.test(player)));
        if (node.cost().points() > 0) {
            int have = getPoints(player, tree.pointsId());
            out.add(new Requirement(Component.literal(node.cost().points() + " " + tree.pointsName().getString()
                    + " (you have " + have + ")"), have >= node.cost().points()));
        }
        if (node.cost().xpLevels() > 0) {
            out.add(new Requirement(Component.literal(XpMath.describe(node.cost().xpLevels())
                    + " (you have " + XpMath.totalPoints(player) + ")"), XpMath.canAfford(player, node.cost().xpLevels())));
        }
        for (SkillNode.ItemRequirement item : node.cost().items()) {
            int have = count(player, item);
            out.add(new Requirement(Component.literal(item.count() + " " + item.displayName().getString()
                    + " (you have " + have + ")"), player.getAbilities().instabuild || have >= item.count()));
        }
        return out;
    }

    public static boolean canUnlock(Player player, SkillTree tree, SkillNode node) {
        if (node.displayOnly() || node.awaken() != null || isUnlocked(player, tree, node)) return false;
        if (!tree.isAvailable(player)) return false;
        for (Requirement r : requirements(player, tree, node)) if (!r.met()) return false;
        return true;
    }

    /** Extra tooltip lines: the chance of an automatic node, and whether it was rolled. */
    public static List<Component> notes(Player player, SkillTree tree, SkillNode node) {
        List<Component> out = new ArrayList<>();
        if (node.awaken() != null) {
            ToDoubleFunction<Player> chance = CHANCES.get(node.awaken());
            if (chance != null) {
                out.add(Component.literal(Math.round(chance.applyAsDouble(player) * 1000) / 10.0 + "% chance").withStyle(ChatFormatting.GRAY));
            }
            if (storage(player).rolled.getOrDefault(tree.id(), Set.of()).contains(node.id())) {
                out.add(Component.literal("Rolled").withStyle(ChatFormatting.DARK_GRAY));
            }
        }
        return out;
    }

    public static void registerChance(ResourceLocation id, ToDoubleFunction<Player> chance) {
        CHANCES.put(id, chance);
    }

    public static void markRolled(ServerPlayer player, ResourceLocation tree, String nodeId) {
        if (storage(player).rolled.computeIfAbsent(tree, k -> new HashSet<>()).add(nodeId)) sync(player);
    }

    /** Nodes whose spell reward the player already knows (keys "spell:ns:path") count as unlocked. */
    public static void syncGrantedNodes(ServerPlayer player, Set<String> granted) {
        boolean changed = false;
        for (SkillTree tree : SkillTreeManager.serverTrees()) {
            for (SkillNode node : tree.skills().values()) {
                for (SkillReward reward : node.rewards()) {
                    var json = reward.toJson();
                    if (json != null && json.has("spell") && "spell".equals(json.has("type") ? json.get("type").getAsString() : "")
                            && granted.contains("spell:" + ResourceLocation.parse(json.get("spell").getAsString()))) {
                        changed |= storage(player).unlocked.computeIfAbsent(tree.id(), k -> new HashSet<>()).add(node.id());
                    }
                }
            }
        }
        if (changed) sync(player);
    }

    /** Buys a node: checks it again, pays points, levels and items (none in creative), applies its rewards. */
    public static boolean unlock(ServerPlayer player, SkillTree tree, SkillNode node) {
        if (!canUnlock(player, tree, node)) return false;
        SkillStorage s = storage(player);
        if (node.cost().points() > 0) {
            s.points.put(tree.pointsId(), s.points.getOrDefault(tree.pointsId(), 0) - node.cost().points());
        }
        if (!player.getAbilities().instabuild) {
            if (node.cost().xpLevels() > 0) XpMath.take(player, node.cost().xpLevels());
            for (SkillNode.ItemRequirement item : node.cost().items()) take(player, item);
        }
        grant(player, tree, node);
        return true;
    }

    /** Records the node as unlocked and applies its rewards, with no checks or costs. */
    static void grant(ServerPlayer player, SkillTree tree, SkillNode node) {
        storage(player).unlocked.computeIfAbsent(tree.id(), k -> new HashSet<>()).add(node.id());
        for (SkillReward reward : node.rewards()) reward.apply(player);
        sync(player);
    }

    /** Takes back every node of a tree: revokes the rewards and refunds the points. */
    static void reset(ServerPlayer player, SkillTree tree) {
        SkillStorage s = storage(player);
        int refund = 0;
        for (String id : s.unlocked.getOrDefault(tree.id(), Set.of())) {
            SkillNode node = tree.skills().get(id);
            if (node == null) continue;
            refund += node.cost().points();
            for (SkillReward reward : node.rewards()) reward.revoke(player);
        }
        s.unlocked.remove(tree.id());
        s.rolled.remove(tree.id());
        s.points.put(tree.pointsId(), s.points.getOrDefault(tree.pointsId(), 0) + refund);
        sync(player);
    }

    /** Rolls each automatic node that has become reachable, once. */
    static void rollAwakenings(ServerPlayer player) {
        for (SkillTree tree : SkillTreeManager.serverTrees()) {
            if (!tree.isAvailable(player)) continue;
            for (SkillNode node : tree.skills().values()) {
                if (node.awaken() == null || isUnlocked(player, tree, node) || !reachable(player, tree, node)) continue;
                if (storage(player).rolled.getOrDefault(tree.id(), Set.of()).contains(node.id())) continue;
                boolean met = true;
                for (SkillCondition c : node.conditions()) met &= c.test(player);
                if (!met) continue;
                ToDoubleFunction<Player> chance = CHANCES.get(node.awaken());
                markRolled(player, tree.id(), node.id());
                if (chance != null && player.getRandom().nextDouble() < chance.applyAsDouble(player)) grant(player, tree, node);
            }
        }
    }

    static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new S2CSkillSyncPayload(storage(player).save()));
    }

    private static int count(Player player, SkillNode.ItemRequirement item) {
        int n = 0;
        for (ItemStack stack : player.getInventory().items) if (item.matches(stack)) n += stack.getCount();
        return n;
    }

    private static void take(Player player, SkillNode.ItemRequirement item) {
        int left = item.count();
        for (ItemStack stack : player.getInventory().items) {
            if (left <= 0) break;
            if (!item.matches(stack)) continue;
            int used = Math.min(left, stack.getCount());
            stack.shrink(used);
            left -= used;
        }
    }
}
