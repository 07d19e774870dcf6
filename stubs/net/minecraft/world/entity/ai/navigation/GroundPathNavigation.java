// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canOpenDoors;
    private boolean canPassDoors = true;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /**
     * Only stored here: this stub's path building never reads them, while Minecraft's walking
     * pathfinder uses them.
     */
    public void setCanOpenDoors(boolean v) { this.canOpenDoors = v; }
    public boolean canOpenDoors() { return canOpenDoors; }
    public void setCanPassDoors(boolean v) { this.canPassDoors = v; }
    public boolean canPassDoors() { return canPassDoors; }
}
