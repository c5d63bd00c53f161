// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * An object: its non-static @SubscribeEvent methods; a Class: its static ones. Each method takes
     * exactly one Event parameter.
     */
    void register(Object target);

    /** The event type is read from the consumer's generic type (TypeTools). */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
            Consumer<T> consumer);

    /** Removes what register(target) or addListener(consumer) added. */
    void unregister(Object object);

    /** Runs the listeners; returns true when the event is cancelable and ended canceled. */
    boolean post(Event event);
}
