/*
 * Builds the list of skill trees a construct may use, checks and pays for node unlocks, and grants
 * or strips node rewards on the entity. An owner-driven unlock runs canUnlock, which runs
 * requirements and reachable; it then takes points from the construct's ConstructSkills and
 * experience and items from the owner, records the node and calls apply. forget reverses a whole
 * tree, removing modifiers by the same id scheme apply builds and refunding point costs, while
 * reapply replays apply over every stored unlock. earn adds progress to each usable currency,
 * where ConstructSkills turns every 100 progress into one point.
 */
package io.github.gartetec.waywardcraft.construct;

import com.google.gson.JsonObject;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillCondition;
import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillReward;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeCommands;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.akosevilskilltree.XpMath;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAbility;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.magic.MagicSchool;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * Skill trees for constructs: their own currency and perks, the set of trees
 * they can reach, and applying and reversing node rewards on the entity.
 */
public final class ConstructSkillTrees {

    private ConstructSkillTrees() {}

    /** The construct's own tree — its perks, shared by every kind. */
    public static final ResourceLocation TREE =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "construct");

    /** The construct's own currency. */
    public static final ResourceLocation POINTS =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "construct_points");

    /** Progress earned per kill. */
    public static final double KILL_VALUE = 6.0;
    /** Progress earned per item delivered. */
    public static final double DELIVERY_VALUE = 0.02;

    // --- types -----------------------------------------------------------------

    /**
     * Registers the construct perk reward, the construct-only condition and the
     * command holder that lets skill tree commands act on constructs.
     */
    public static void registerTypes() {
        // The perk reward does nothing when applied to or revoked from a player; its value is read
        // back from the JSON by perk(), which sums the amounts of unlocked nodes with the same
        // perk id.
        SkillReward.register("waywardcraft:construct_perk", (json, uid) -> new SkillReward() {
            @Override public void apply(ServerPlayer player) {}
            @Override public void revoke(ServerPlayer player) {}
            @Override public Component describe() {
                return Component.literal(json.has("text") ? json.get("text").getAsString()
                        : json.get("perk").getAsString());
            }
            @Override public JsonObject toJson() { return json; }
        });

        // The condition's test always returns false, so a player never meets it.
        SkillCondition.register("waywardcraft:construct_only",
                json -> new SkillCondition.Simple(json, player -> false,
                        Component.literal("Constructs only")));

        // Lets skill tree commands act on constructs; each method after holds casts straight to
        // ConstructEntity, so it must only be called for an entity that holds accepted.
        SkillTreeCommands.registerHolder(new SkillTreeCommands.Holder() {
            @Override public boolean holds(Entity entity) {
                return entity instanceof ConstructEntity;
            }
            @Override public int points(Entity entity, ResourceLocation currency) {
                return ((ConstructEntity) entity).skills().points(currency);
            }
            @Override public void addPoints(Entity entity, ResourceLocation currency, int amount) {
                ((ConstructEntity) entity).skills().addPoints(currency, amount);
            }
            @Override public void reset(Entity entity, SkillTree tree) {
                forget((ConstructEntity) entity, tree);
            }
            // This command path checks only that the tree is usable; it records the node and
            // applies rewards without checking requirements or charging any cost.
            @Override public boolean unlock(Entity entity, SkillTree tree, SkillNode node) {
                ConstructEntity c = (ConstructEntity) entity;
                if (!usable(c.skills(), tree.id())) return false;
                c.skills().unlock(tree.id(), node.id());
                apply(c, tree, node);
                return true;
            }
        });
    }

    /** Drops one tree's unlocks from a construct, refunds their points and removes their modifiers. */
    public static void forget(ConstructEntity c, SkillTree tree) {
        // The construct skills forget call returns the set that was removed, or an empty set, so a
        // tree with no unlocks refunds nothing and touches no attributes.
        int refund = 0;
        for (String id : c.skills().forget(tree.id())) {
            SkillNode node = tree.skills().get(id);
            // Ids no longer present in the loaded tree are skipped and refund nothing.
            if (node == null) continue;
            refund += node.cost().points();
            // The index counts every reward in the node, not only attribute rewards, so the
            // modifier id matches the one apply built for the reward at the same position.
            for (int i = 0; i < node.rewards().size(); i++) {
                ResourceLocation mid = ResourceLocation.fromNamespaceAndPath("waywardcraft",
                        "construct_tree/" + tree.id().getPath() + "/" + node.id() + "/" + i);
                // The id does not record which attribute it was added to, so removal is tried on
                // every registered attribute the construct has.
                for (Holder.Reference<Attribute> holder : BuiltInRegistries.ATTRIBUTE.holders().toList()) {
                    AttributeInstance inst = c.getAttribute(holder);
                    if (inst != null) inst.removeModifier(mid);
                }
            }
        }
        // Refunds go to the tree's own currency, for example two nodes costing 2 and 3 give back 5
        // points.
        if (refund > 0) c.skills().addPoints(tree.pointsId(), refund);
        // Removing a max-health modifier can leave health above the new maximum, for example 30
        // health against a new maximum of 20 is cut to 20.
        c.setHealth(Math.min(c.getHealth(), c.getMaxHealth()));
    }

    // --- the merge -------------------------------------------------------------

    /** Every tree a construct can open: its own, its race's, and those of the schools it knows. */
    public static List<SkillTree> trees(ConstructSkills s, boolean client) {
        // The order is the own tree, then the race tree, then school trees in enum order; any tree
        // the manager does not have is left out.
        List<SkillTree> out = new ArrayList<>();

        SkillTree own = SkillTreeManager.get(TREE, client);
        if (own != null) out.add(own);

        // An empty or unparsable raceTree yields no race tree.
        ResourceLocation race = ResourceLocation.tryParse(s.raceTree);
        SkillTree raceTree = (!s.raceTree.isEmpty() && race != null) ? SkillTreeManager.get(race, client) : null;
        if (raceTree != null) out.add(raceTree);

        for (MagicSchool school : MagicSchool.values()) {
            // A school's tree only opens once the construct knows the school.
            if (!s.knows(school)) continue;
            SkillTree t = SkillTreeManager.get(school.tree(), client);
            if (t != null) out.add(t);
        }

        return out;
    }

    /**
     * Whether this construct may learn in the given tree: its own tree, its race's
     * tree, or the tree of a school it knows.
     */
    public static boolean usable(ConstructSkills s, ResourceLocation tree) {
        // The race tree is matched by its string form against the stored raceTree id.
        if (tree.equals(TREE) || tree.toString().equals(s.raceTree)) return true;
        for (MagicSchool school : MagicSchool.values()) {
            // The first school whose tree id matches decides; a tree that belongs to no school and
            // is neither the own nor the race tree is not usable.
            if (school.tree().equals(tree)) return s.knows(school);
        }
        return false;
    }

    // --- reachability ------------------------------------------------------------

    public static boolean reachable(ConstructSkills s, SkillTree tree, SkillNode node) {
        // One unlocked parent is enough, for example parents a and b with only b unlocked make the
        // node reachable.
        if (node.root() || node.parents().isEmpty()) return true;
        for (String p : node.parents()) {
            if (s.isUnlocked(tree.id(), p)) return true;
        }
        return false;
    }

    public static boolean visible(ConstructSkills s, SkillTree tree, SkillNode node) {
        // A node already unlocked stays visible even if its parents were since forgotten.
        return reachable(s, tree, node) || node.alwaysVisible() || s.isUnlocked(tree.id(), node.id());
    }

    public static List<SkillAPI.Requirement> requirements(ConstructSkills s, @Nullable Player owner,
                                                          SkillTree tree, SkillNode node) {
        // Each requirement pairs a display line with whether it is met; canUnlock needs all of
        // them met.
        List<SkillAPI.Requirement> out = new ArrayList<>();
        if (!node.root() && !node.parents().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String p : node.parents()) {
                SkillNode parent = tree.skills().get(p);
                // A parent missing from the tree is shown by its raw id instead of its title.
                names.add(parent == null ? p : parent.title().getString());
            }
            out.add(new SkillAPI.Requirement(Component.literal("After " + String.join(" / ", names)),
                    reachable(s, tree, node)));
        }
        if (node.cost().points() > 0) {
            // Points come from the construct's balance in this tree's currency, not the owner's.
            int have = s.points(tree.pointsId());
            out.add(new SkillAPI.Requirement(
                    Component.literal(node.cost().points() + " " + tree.pointsName().getString() + " (it has " + have + ")"),
                    have >= node.cost().points()));
        }
        if (node.cost().xpLevels() > 0) {
            // With no owner the shown amount is 0 and the experience requirement is never met.
            long have = owner == null ? 0 : XpMath.totalPoints(owner);
            out.add(new SkillAPI.Requirement(
                    Component.literal(XpMath.describe(node.cost().xpLevels()) + " from you (you have " + have + ")"),
                    owner != null && XpMath.canAfford(owner, node.cost().xpLevels())));
        }
        for (SkillNode.ItemRequirement item : node.cost().items()) {
            int have = owner == null ? 0 : count(owner, item);
            out.add(new SkillAPI.Requirement(
                    Component.literal(item.count() + " " + item.displayName().getString() + " from you (you have " + have + ")"),
                    owner != null && (owner.getAbilities().instabuild || have >= item.count())));
        }
        return out;
    }

    public static boolean canUnlock(ConstructSkills s, @Nullable Player owner, SkillTree tree, SkillNode node) {
        // Display-only nodes and nodes with an awaken entry can never be unlocked this way.
        if (node.displayOnly() || node.awaken() != null) return false;
        if (s.isUnlocked(tree.id(), node.id())) return false;
        if (!usable(s, tree.id())) return false;
        for (SkillAPI.Requirement r : requirements(s, owner, tree, node)) if (!r.met()) return false;
        return true;
    }

    /**
     * Spend and learn, in the owner's name. The construct pays its points; the
     * owner pays any experience and items, unless in creative mode.
     */
    public static boolean unlock(ServerPlayer owner, ConstructEntity c, ResourceLocation treeId, String nodeId) {
        // Looks up the server-side copy of the tree.
        SkillTree tree = SkillTreeManager.get(treeId, false);
        if (tree == null) return false;
        SkillNode node = tree.skills().get(nodeId);
        ConstructSkills s = c.skills();
        if (node == null || !canUnlock(s, owner, tree, node)) {
            owner.displayClientMessage(Component.literal("It can't learn that yet.")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // Points are charged even in creative mode; canUnlock has already checked the balance
        // covers the cost.
        if (node.cost().points() > 0) s.addPoints(tree.pointsId(), -node.cost().points());
        if (!owner.getAbilities().instabuild) {
            if (node.cost().xpLevels() > 0) XpMath.take(owner, node.cost().xpLevels());
            // Items are taken from the main inventory first, then the offhand.
            for (SkillNode.ItemRequirement item : node.cost().items()) take(owner, item, item.count());
        }
        s.unlock(tree.id(), node.id());
        apply(c, tree, node);
        owner.displayClientMessage(Component.literal(c.getName().getString() + " learns "
                + node.title().getString() + ".").withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    // --- rewards ---------------------------------------------------------------

    /**
     * Grants a node's attribute, spell and ability rewards to the construct.
     * Attribute modifiers that are already present are skipped.
     */
    public static void apply(ConstructEntity c, SkillTree tree, SkillNode node) {
        // i is the reward's position in the node's reward list and forms the last part of each
        // modifier id, for example rewards [spell, attribute] give the attribute id ending in /1.
        int i = 0;
        for (SkillReward r : node.rewards()) {
            JsonObject json = r.toJson();
            // A missing type reads as empty, and every type other than the three below, such as
            // the construct perk's, changes nothing here.
            String type = json.has("type") ? json.get("type").getAsString() : "";
            switch (type) {
                case "attribute" -> {
                    Holder<Attribute> holder = BuiltInRegistries.ATTRIBUTE
                            .getHolder(ResourceLocation.parse(json.get("attribute").getAsString())).orElse(null);
                    AttributeInstance inst = holder == null ? null : c.getAttribute(holder);
                    // A break inside a case block leaves only the switch, so i is still advanced
                    // for skipped rewards.
                    if (inst == null) break;
                    ResourceLocation id = ResourceLocation.fromNamespaceAndPath("waywardcraft",
                            "construct_tree/" + tree.id().getPath() + "/" + node.id() + "/" + i);
                    // Skipping an existing id lets apply run again on the same node, as reapply
                    // does, without stacking the modifier.
                    if (inst.hasModifier(id)) break;
                    // Operation names are upper-cased to match the enum, for example
                    // add_multiplied_base becomes ADD_MULTIPLIED_BASE; a name matching no constant
                    // makes valueOf throw.
                    AttributeModifier.Operation op = json.has("operation")
                            ? AttributeModifier.Operation.valueOf(json.get("operation").getAsString().toUpperCase(Locale.ROOT))
                            : AttributeModifier.Operation.ADD_VALUE;
                    // Permanent modifiers are saved with the entity.
                    inst.addPermanentModifier(new AttributeModifier(id, json.get("amount").getAsDouble(), op));
                }
                case "spell" -> {
                    Spell spell = SpellAPI.getSpellRegistry().get(ResourceLocation.parse(json.get("spell").getAsString()));
                    if (spell == null) break;
                    SpellAPI.learn(c, spell);
                    // Also learn every ability that casts this spell.
                    for (ResourceLocation aid : AbilityAPI.getAbilityRegistry().keys()) {
                        SupernaturalAbility a = AbilityAPI.getAbilityRegistry().get(aid);
                        // Abilities are matched to the spell by instance identity.
                        if (a instanceof SpellAbility sa && sa.getSpell() == spell) {
                            AbilityAPI.getAbilitiesFrom(c).learnAbility(a);
                        }
                    }
                    // Flag the ability data as changed.
                    AbilityAPI.getAbilitiesFrom(c).markDirty();
                }
                case "ability" -> {
                    SupernaturalAbility a = AbilityAPI.getAbilityRegistry().get(ResourceLocation.parse(json.get("ability").getAsString()));
                    if (a == null) break;
                    AbilityAPI.getAbilitiesFrom(c).learnAbility(a);
                    // Flag the ability data as changed.
                    AbilityAPI.getAbilitiesFrom(c).markDirty();
                }
            }
            i++;
        }
    }

    /** Re-applies the rewards of every node the construct has unlocked. */
    public static void reapply(ConstructEntity c) {
        ConstructSkills s = c.skills();
        // Trees the server no longer has and node ids missing from a tree are skipped; each set is
        // iterated as a copy.
        for (var e : s.unlocked().entrySet()) {
            SkillTree tree = SkillTreeManager.get(e.getKey(), false);
            if (tree == null) continue;
            for (String id : Set.copyOf(e.getValue())) {
                SkillNode node = tree.skills().get(id);
                if (node != null) apply(c, tree, node);
            }
        }
    }

    // --- perks: for the logic they drive ----------------------------------------

    /** Total amount of every unlocked perk with this id in the construct's own tree. */
    public static double perk(ConstructEntity c, String perk) {
        // Only perks in the construct's own tree count, and the tree copy is chosen by the side
        // the construct's level is on.
        Set<String> have = c.skills().unlocked().get(TREE);
        if (have == null || have.isEmpty()) return 0;
        SkillTree tree = SkillTreeManager.get(TREE, c.level().isClientSide());
        if (tree == null) return 0;
        double sum = 0;
        for (String id : have) {
            SkillNode node = tree.skills().get(id);
            if (node == null) continue;
            for (SkillReward r : node.rewards()) {
                JsonObject j = r.toJson();
                if (j.has("perk") && j.get("perk").getAsString().equals(perk)) {
                    // A perk reward without an amount counts as 1, for example amounts 0.5 and
                    // none on two unlocked nodes sum to 1.5.
                    sum += j.has("amount") ? j.get("amount").getAsDouble() : 1;
                }
            }
        }
        return sum;
    }

    // --- tree resolution ---------------------------------------------------------

    /** The skill tree id for a race, or empty if it has none. */
    public static String treeOfRace(@Nullable SupernaturalRace race) {
        if (race == null) return "";
        String ns = "waywardcraft:";

        // The checks run in this order, so a race matching more than one gets the first result,
        // and monster and undead ids are their kind's enum name in lower case.
        if (race instanceof MonsterRace m) return ns + m.getKind().name().toLowerCase(Locale.ROOT);
        if (RaceUtil.isAngelicRace(race)) return ns + "angel";
        if (RaceUtil.isDemonRace(race)) return ns + "demon";
        if (race instanceof UndeadRace u) return ns + u.getKind().name().toLowerCase(Locale.ROOT);

        return "";
    }

    // --- valuing the work ---------------------------------------------------------

    /** Progress earned for breaking this block, by the construct's job. */
    public static double breakValue(ConstructEntity c, BlockState st) {
        return switch (c.orders().job) {
            // Ores pay far more than other blocks for a miner, for example 50 ores give 100
            // progress, one point at ConstructSkills.PER_POINT.
            case MINER -> st.is(Tags.Blocks.ORES) ? 2.0 : 0.12;
            case LUMBERJACK -> st.is(BlockTags.LOGS) ? 1.2 : 0.03;
            case FARMER -> 1.2;
            case GATHERER -> 0.6;
            case PROGRAM -> 0.4;
            default -> 0.25;
        };
    }

    /** Progress earned for using an item in work, by the construct's job. */
    public static double useValue(ConstructEntity c) {
        // Jobs other than farmer and program share the default of 0.15.
        return switch (c.orders().job) {
            case FARMER -> 0.6;
            case PROGRAM -> 0.4;
            default -> 0.15;
        };
    }

    /** Adds progress to the currency of every tree the construct can open, and to its own currency. */
    public static void earn(ConstructEntity c, double amount) {
        // Progress is only counted on the server and only for a positive amount.
        if (c.level().isClientSide() || amount <= 0) return;
        c.brain().progressed();
        ConstructSkills s = c.skills();
        // Each currency receives the full amount.
        Set<ResourceLocation> currencies = new LinkedHashSet<>();
        for (SkillTree t : trees(s, false)) currencies.add(t.pointsId());
        currencies.add(POINTS);
        for (ResourceLocation cur : currencies) s.addProgress(cur, amount);
    }

    private static int count(Player player, SkillNode.ItemRequirement of) {
        int n = 0;
        // Only the main inventory and the offhand are counted, matching where take removes items
        // from.
        for (ItemStack stack : player.getInventory().items) if (of.matches(stack)) n += stack.getCount();
        for (ItemStack stack : player.getInventory().offhand) if (of.matches(stack)) n += stack.getCount();
        return n;
    }

    private static void take(Player player, SkillNode.ItemRequirement of, int count) {
        // Stops once the count is covered; if there are too few matching items it takes all it
        // finds.
        int remaining = count;
        for (ItemStack stack : player.getInventory().items) {
            if (remaining <= 0) break;
            if (!of.matches(stack)) continue;
            int t = Math.min(remaining, stack.getCount());
            stack.shrink(t);
            remaining -= t;
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (remaining <= 0) break;
            if (!of.matches(stack)) continue;
            int t = Math.min(remaining, stack.getCount());
            stack.shrink(t);
            remaining -= t;
        }
    }
}
