// Stand-in for FML's net.neoforged.fml.event.IModBusEvent: marker for events fired on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
