// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: only what WaywardCraft uses.
package net.minecraft.world.entity.ambient;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Bat extends AmbientCreature {
    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }
}
