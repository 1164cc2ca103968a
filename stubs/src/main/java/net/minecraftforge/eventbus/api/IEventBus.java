// Stand-in for Forge's IEventBus (register listeners, post events); not the real interface.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    // A Class registers its public static @SubscribeEvent methods, any other object its public instance ones.
    void register(Object target);

    // Listener at NORMAL priority; the event type is taken from the consumer (see EventBus for how).
    <T extends Event> void addListener(Consumer<T> consumer);

    // Listener with an explicit event type (used by the host and other stand-ins).
    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                       Consumer<T> consumer);

    // Runs the listeners whose type the event is an instance of, by priority; returns isCanceled().
    boolean post(Event event);
}
