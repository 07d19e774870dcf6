// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only what WaywardCraft uses.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp NOT_SAME = (a, b) -> a != b;

    boolean apply(boolean a, boolean b);
}
