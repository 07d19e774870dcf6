package io.github.gartetec.waywardcraft.client.screen;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.akosevilskilltree.SkillNode;
import io.github.gartetec.akosevilskilltree.SkillTree;
import io.github.gartetec.akosevilskilltree.SkillTreeManager;
import io.github.gartetec.akosevilskilltree.network.C2SUnlockSkillPayload;
import io.github.gartetec.supernaturalcore.network.ClientNetwork;
import io.github.gartetec.waywardcraft.construct.ConstructSkillTrees;
import io.github.gartetec.waywardcraft.construct.ConstructSkills;
import io.github.gartetec.waywardcraft.network.C2SConstructSkillPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Where the {@link SkillTreeScreen} gets, and spends, its data: the same board over a
 * different entity's data. {@link Own} is the player; {@link Construct} is a hired one.
 */
public interface SkillView {

    /** The trees to show. */
    List<SkillTree> trees();

    /**
     * A line naming whose tree this is, for views over an entity that is not the player
     * itself ({@link Construct}) — empty by default, since the player's own is the obvious
     * reading.
     */
    default Component heading() { return Component.empty(); }

    /** The free points spendable in {@code tree} — whoever's they are. */
    int points(SkillTree tree);

    /** 0–100 toward the next point, for the little progress line the board draws. */
    double progress(SkillTree tree);

    /**
     * Hidden nodes are neither drawn nor clickable, and links touching them are skipped.
     */
    boolean visible(SkillTree tree, SkillNode node);

    boolean unlocked(SkillTree tree, SkillNode node);

    /**
     * The board asks this only for nodes not yet unlocked when styling them, but calls it directly
     * before sending an unlock.
     */
    boolean canUnlock(SkillTree tree, SkillNode node);

    List<SkillAPI.Requirement> requirements(SkillTree tree, SkillNode node);

    /** Extra tooltip lines for {@code node}. */
    List<Component> notes(SkillTree tree, SkillNode node);

    /** Spend the points on {@code node}; the request goes to the server. */
    void unlock(SkillTree tree, SkillNode node);

    /** The player's own skill tree. */
    final class Own implements SkillView {
        /**
         * Null when no world is loaded. trees() guards against that; the other methods pass the
         * value on as is.
         */
        private static Player player() {
            return Minecraft.getInstance().player;
        }

        @Override
        public List<SkillTree> trees() {
            List<SkillTree> own = new ArrayList<>();
            Player me = player();
            // Only trees available to the player are listed. A null player yields an empty list,
            // and the board shows its "none" message.
            for (SkillTree t : SkillTreeManager.clientTrees())
                if (me != null && t.isAvailable(me)) own.add(t);
            return own;
        }

        @Override public int points(SkillTree tree) { return SkillAPI.getPoints(player(), tree.pointsId()); }
        @Override public double progress(SkillTree tree) { return SkillAPI.getProgress(player(), tree.pointsId()); }
        @Override public boolean visible(SkillTree tree, SkillNode node) { return SkillAPI.isVisible(player(), tree, node); }
        @Override public boolean unlocked(SkillTree tree, SkillNode node) { return SkillAPI.isUnlocked(player(), tree, node); }
        @Override public boolean canUnlock(SkillTree tree, SkillNode node) { return SkillAPI.canUnlock(player(), tree, node); }
        @Override public java.util.List<SkillAPI.Requirement> requirements(SkillTree tree, SkillNode node) { return SkillAPI.requirements(player(), tree, node); }
        @Override public java.util.List<Component> notes(SkillTree tree, SkillNode node) { return SkillAPI.notes(player(), tree, node); }
        /**
         * Only sends the request; nothing local changes here.
         */
        @Override public void unlock(SkillTree tree, SkillNode node) { ClientNetwork.sendToServer(new C2SUnlockSkillPayload(tree.id(), node.id())); }
    }

    /** A hired entity's own skill tree, over a copy of its learned state. */
    final class Construct implements SkillView {
        public final UUID id;
        private final String name;
        /**
         * Non-final and read on every call, so assigning a new value shows up on the next frame;
         * refresh() re-reads the tree list.
         */
        public ConstructSkills skills;

        public Construct(UUID id, String name, ConstructSkills skills) {
            this.id = id;
            this.name = name;
            this.skills = skills;
        }

        @Override
        public Component heading() { return Component.literal(name); }

        @Override public List<SkillTree> trees() { return ConstructSkillTrees.trees(skills, true); }
        @Override public int points(SkillTree tree) { return skills.points(tree.pointsId()); }
        @Override public double progress(SkillTree tree) { return skills.progress(tree.pointsId()); }
        @Override public boolean visible(SkillTree tree, SkillNode node) { return ConstructSkillTrees.visible(skills, tree, node); }
        @Override public boolean unlocked(SkillTree tree, SkillNode node) { return skills.isUnlocked(tree.id(), node.id()); }
        /**
         * The check is made with the local player as well as the construct's state.
         */
        @Override public boolean canUnlock(SkillTree tree, SkillNode node) { return ConstructSkillTrees.canUnlock(skills, Minecraft.getInstance().player, tree, node); }
        @Override public List<SkillAPI.Requirement> requirements(SkillTree tree, SkillNode node) { return ConstructSkillTrees.requirements(skills, Minecraft.getInstance().player, tree, node); }
        /**
         * Constructs contribute no extra tooltip lines.
         */
        @Override public List<Component> notes(SkillTree tree, SkillNode node) { return List.of(); }
        @Override public void unlock(SkillTree tree, SkillNode node) {
            // The construct is identified by its UUID, and the tree id is sent as a string.
            PacketDistributor.sendToServer(new C2SConstructSkillPayload(id, tree.id().toString(), node.id()));
        }
    }
}
