// Stand-in for NeoForge's net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.common.world.chunk;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Controllers are kept only for the duplicate-id check, whereas NeoForge uses them.
 */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final List<TicketController> controllers = new ArrayList<>();

    public RegisterTicketControllersEvent() {}

    public void register(TicketController controller) {
        for (TicketController c : controllers) {
            if (c.id().equals(controller.id())) {
                throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
            }
        }
        controllers.add(controller);
    }
}
