// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.sensing;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;
    private final Set<Integer> seen = new HashSet<>();
    private final Set<Integer> unseen = new HashSet<>();

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
        seen.clear();
        unseen.clear();
    }

    public boolean hasLineOfSight(Entity e) {
        int id = e.getId();
        if (seen.contains(id)) return true;
        if (unseen.contains(id)) return false;
        boolean can = mob.hasLineOfSight(e);
        (can ? seen : unseen).add(id);
        return can;
    }
}
