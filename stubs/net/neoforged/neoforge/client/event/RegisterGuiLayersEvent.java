// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Mod-bus event: HUD layers in drawing order. The vanilla layers are there to place against;
 * the order of all layers is kept (getLayers).
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public record NamedLayer(ResourceLocation name, LayeredDraw.Layer layer) {
    }

    private final List<NamedLayer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.PLAYER_HEALTH,
                VanillaGuiLayers.EXPERIENCE_BAR, VanillaGuiLayers.CHAT)) {
            // Each seeded vanilla entry draws nothing in this stub, whereas in NeoForge these
            // names stand for the game's own HUD layers, and NeoForge has more of them than these
            // six.
            layers.add(new NamedLayer(id, (g, d) -> { }));
        }
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).name().equals(id)) return i;
        throw new IllegalArgumentException("No GUI layer " + id);
    }

    private void check(ResourceLocation id) {
        for (NamedLayer l : layers) if (l.name().equals(id)) throw new IllegalStateException("GUI layer " + id + " registered twice");
    }

    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(0, new NamedLayer(id, layer));
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other), new NamedLayer(id, layer));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(indexOf(other) + 1, new NamedLayer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        check(id);
        layers.add(new NamedLayer(id, layer));
    }

    public List<NamedLayer> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
