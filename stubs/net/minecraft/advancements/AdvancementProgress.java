// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: only what WaywardCraft uses.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Which criteria of one advancement a player has done. */
public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private AdvancementRequirements requirements = AdvancementRequirements.EMPTY;

    public void update(AdvancementRequirements requirements) {
        this.requirements = requirements;
        criteria.keySet().retainAll(requirements.names());
        for (String name : requirements.names()) criteria.putIfAbsent(name, false);
    }

    public boolean isDone() {
        return requirements.test(name -> criteria.getOrDefault(name, false));
    }

    /** Marks the criterion done; false when it is unknown or was already done. */
    public boolean grantProgress(String criterion) {
        Boolean done = criteria.get(criterion);
        if (done == null || done) return false;
        criteria.put(criterion, true);
        return true;
    }

}
