// Stand-in for Forge's event bus implementation (listeners by type and priority, cancellation); not the real class.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBus implements IEventBus {
    private static final Logger LOGGER = LoggerFactory.getLogger(EventBus.class);

    private final String name;
    // Sorted by priority; within one priority, in registration order. Iteration works on a snapshot,
    // so a listener may register or post while an event is being dispatched.
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registeredTargets = Collections.newSetFromMap(new IdentityHashMap<>());

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        synchronized (registeredTargets) {
            if (!registeredTargets.add(target)) {
                LOGGER.debug("[{} bus] {} is already registered", name, target);
                return;
            }
        }
        boolean staticOnly = target instanceof Class<?>;
        Class<?> type = staticOnly ? (Class<?>) target : target.getClass();
        Object receiver = staticOnly ? null : target;
        for (Method method : type.getMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)
                    || Modifier.isStatic(method.getModifiers()) != staticOnly) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + method
                        + " must take exactly one parameter that is an Event");
            }
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            method.setAccessible(true); // the method is public, its class may not be
            Consumer<Event> call = event -> invoke(method, receiver, event);
            add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), call,
                    type.getName() + "." + method.getName()));
        }
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && !Modifier.isPublic(method.getModifiers())) {
                LOGGER.warn("[{} bus] ignoring non-public @SubscribeEvent method {}", name, method);
            }
        }
    }

    /*
     * addListener(Consumer) must find the event type of the consumer. For an ordinary (named or anonymous)
     * class it is read from its generic Consumer<X> interface. A lambda or method reference (e.g. the mod's
     * modBus.addListener(this::onCommonSetup)) is a hidden class whose only method is accept(Object); its
     * target type is not visible by reflection. Such a listener is "typed by trial": the first time an event
     * of a given class is posted, accept is called; the lambda's first act is the cast to its parameter type,
     * so either the cast fails with a ClassCastException thrown before any listener code runs (the event is
     * not of its type: remembered, never tried again for that class) or the listener receives the event
     * (remembered as accepted). A cast failure is told apart from a ClassCastException thrown inside the
     * listener by the exception's first stack frames: hidden lambda frames, then this bus's acceptByTrial.
     * Cast success is exactly "event instanceof T", so delivery is the same as with a known type.
     */
    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = declaredEventType(consumer.getClass());
        if (type != null) {
            addTyped(EventPriority.NORMAL, false, type, consumer);
        } else {
            add(new Listener(null, EventPriority.NORMAL, false, castConsumer(consumer), consumer.toString()));
        }
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
                                              Consumer<T> consumer) {
        addTyped(priority, receiveCanceled, eventType, consumer);
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (event.isCanceled() && !listener.receiveCanceled) {
                continue;
            }
            if (listener.type == null) {
                acceptByTrial(listener, event);
            } else if (listener.type.isInstance(event)) {
                listener.handler.accept(event);
            }
        }
        return event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }

    private void addTyped(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<?> consumer) {
        if (!Event.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("listener type " + type.getName() + " is not an Event");
        }
        add(new Listener(type, priority, receiveCanceled, castConsumer(consumer), consumer.toString()));
    }

    private void add(Listener listener) {
        synchronized (listeners) {
            int index = 0;
            while (index < listeners.size()
                    && listeners.get(index).priority.ordinal() <= listener.priority.ordinal()) {
                index++;
            }
            listeners.add(index, listener);
        }
    }

    private void acceptByTrial(Listener listener, Event event) {
        Class<?> eventClass = event.getClass();
        Boolean accepts = listener.accepts.get(eventClass);
        if (accepts == Boolean.FALSE) {
            return;
        }
        if (accepts == Boolean.TRUE) {
            listener.handler.accept(event);
            return;
        }
        try {
            listener.handler.accept(event); // direct call: the cast frame sits right above this method
            listener.accepts.put(eventClass, Boolean.TRUE);
        } catch (ClassCastException e) {
            if (!isCastAtEntry(e)) {
                listener.accepts.put(eventClass, Boolean.TRUE); // the listener ran and failed by itself
                throw e;
            }
            listener.accepts.put(eventClass, Boolean.FALSE);
        }
    }

    // True when the exception came from the lambda's own parameter cast: at most one (hidden, only shown
    // with -XX:+ShowHiddenFrames) lambda frame, then acceptByTrial.
    private static boolean isCastAtEntry(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        int i = 0;
        if (i < trace.length && trace[i].getClassName().contains("$$Lambda")) {
            i++;
        }
        return i < trace.length
                && trace[i].getClassName().equals(EventBus.class.getName())
                && trace[i].getMethodName().equals("acceptByTrial");
    }

    // Event type of a plain class implementing Consumer<X>; null for lambdas (hidden classes) or raw types.
    private static Class<?> declaredEventType(Class<?> consumerClass) {
        if (consumerClass.isHidden() || consumerClass.isSynthetic()) {
            return null;
        }
        for (Class<?> c = consumerClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType p && p.getRawType() == Consumer.class
                        && p.getActualTypeArguments()[0] instanceof Class<?> arg) {
                    return arg;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Consumer<Event> castConsumer(Consumer<?> consumer) {
        return (Consumer<Event>) consumer;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Listener {
        final Class<?> type; // null: typed by trial (see addListener)
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> handler;
        final String description;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> handler,
                 String description) {
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.handler = handler;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
