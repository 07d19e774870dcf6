// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: only what WaywardCraft uses.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

/** Baked models by location; one not known is the (empty) missing model. */
public class ModelManager {
    private final BakedModel missing = SimpleBakedModel.empty();
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public void putModel(ModelResourceLocation location, BakedModel model) {
        models.put(location, model);
    }

    public BakedModel getMissingModel() {
        return missing;
    }
}
