// Stand-in for Forge's EventPriority (listener order on the event bus, first to last); not the real enum.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
