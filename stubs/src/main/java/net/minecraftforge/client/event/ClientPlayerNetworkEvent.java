// Stand-in for Forge's ClientPlayerNetworkEvent (the local player's connection to a world); not the real class.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {

    /** The local player leaves the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
