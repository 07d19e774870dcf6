// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.OpenDoorGoal: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean closeDoor;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        super(mob);
        this.closeDoor = closeDoor;
    }

    /**
     * Minecraft also asks the base door goal here and ticks it too; this stub does neither.
     */
    @Override
    public boolean canContinueToUse() { return closeDoor && forgetTime > 0; }

    @Override
    public void start() {
        forgetTime = 20;
        setOpen(true);
    }

    @Override
    public void stop() { setOpen(false); }

    @Override
    public void tick() { forgetTime--; }
}
