// Stand-in for Minecraft's net.minecraft.client.resources.model.SimpleBakedModel: only what WaywardCraft uses.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/** Quads kept per face; with no model files to read, models made here have none. */
public class SimpleBakedModel implements BakedModel {
    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;

    public SimpleBakedModel(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled) {
        this.unculled = unculled;
        this.culled = new EnumMap<>(Direction.class);
        this.culled.putAll(culled);
    }

    public static SimpleBakedModel empty() {
        return new SimpleBakedModel(List.of(), Map.of());
    }

    @Override
    public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
