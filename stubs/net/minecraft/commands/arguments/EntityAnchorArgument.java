// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: only its Anchor (feet or eyes).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }

        /** The entity's position at this anchor: its feet, or its eye height above them. */
        public Vec3 apply(Entity entity) {
            return this == EYES ? new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()) : entity.position();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
