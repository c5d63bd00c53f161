// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A working event bus: listeners run by priority (then registration order); a listener of a
 * supertype receives subtype events; canceled events skip listeners that do not receive canceled.
 */
public class EventBus implements IEventBus {
    private static final Comparator<Listener> ORDER =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::sequence);

    private final String name;
    private final AtomicLong sequence = new AtomicLong();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public EventBus(String name) {
        this.name = name;
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Method method : type.getMethods()) {
            if (Modifier.isStatic(method.getModifiers()) != isClass) {
                continue;
            }
            SubscribeEvent subscription = subscription(method);
            if (subscription == null) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, but requires "
                        + parameters.length + " arguments. Event handler methods must require a single argument"
                        + " of an Event subtype.");
            }
            method.trySetAccessible();
            Object receiver = isClass ? null : target;
            found.add(new Listener(parameters[0], subscription.priority(), subscription.receiveCanceled(),
                    event -> invoke(method, receiver, event), target, sequence.incrementAndGet()));
        }
        // Nothing here checks whether this target is already registered, so registering it twice
        // in this stub adds its handlers again and each runs twice per post, unlike Forge's
        // EventBus, which returns early when the same target is registered again.
        listeners.addAll(found);
    }

    /** The annotation on the method or on a method it overrides. */
    private static SubscribeEvent subscription(Method method) {
        for (Class<?> type = method.getDeclaringClass(); type != null; type = type.getSuperclass()) {
            try {
                SubscribeEvent annotation = type.getDeclaredMethod(method.getName(), method.getParameterTypes())
                        .getAnnotation(SubscribeEvent.class);
                if (annotation != null) {
                    return annotation;
                }
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        return null;
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot call event handler " + method, e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Event handler " + method + " failed", cause);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve consumer event type: " + consumer);
        }
        addListener(EventPriority.NORMAL, false, (Class<T>) type, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer) {
        listeners.add(new Listener(eventType, priority, receiveCancelled,
                event -> consumer.accept(eventType.cast(event)), consumer, sequence.incrementAndGet()));
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(listener -> listener.owner() == object);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = new ArrayList<>();
        for (Listener listener : listeners) {
            if (listener.eventType().isInstance(event)) {
                matching.add(listener);
            }
        }
        matching.sort(ORDER);
        boolean cancelable = event.isCancelable();
        for (Listener listener : matching) {
            if (cancelable && event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            listener.handler().accept(event);
        }
        return cancelable && event.isCanceled();
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }

    private record Listener(Class<?> eventType, EventPriority priority, boolean receiveCanceled,
            Consumer<Event> handler, Object owner, long sequence) {
    }
}
