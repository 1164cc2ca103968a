// Stand-in for Forge's Event (base of every event posted on a bus, with cancellation); not the real class.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public Event() {
    }

    // True when this event's class or one of its superclasses carries @Cancelable.
    public boolean isCancelable() {
        return getClass().isAnnotationPresent(Cancelable.class);
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    "setCanceled called on an event that is not cancelable: " + getClass().getName());
        }
        canceled = cancel;
    }
}
