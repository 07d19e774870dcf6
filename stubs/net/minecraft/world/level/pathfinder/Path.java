// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: only what WaywardCraft uses.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/** A route as a list of nodes, with whether it ends at its target. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        // Copies the nodes into a fixed list, unlike Minecraft's Path, which keeps the given list
        // and can truncate or replace nodes.
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Node getNode(int i) {
        return nodes.get(i);
    }

    public BlockPos getNodePos(int i) {
        return nodes.get(i).asBlockPos();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex).asBlockPos();
    }

    public void advance() {
        nextNodeIndex++;
    }

    public BlockPos getTarget() {
        return target;
    }

    @Nullable
    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }
}
