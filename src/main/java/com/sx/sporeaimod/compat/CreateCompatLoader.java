package com.sx.sporeaimod.compat;

import java.lang.reflect.InvocationTargetException;

import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Starts the Create integration only when "create" is loaded. Its classes are reached by name, so
 * no Create or Ponder class is loaded where Create is absent.
 */
public final class CreateCompatLoader {
    private static final String REGISTRATION = "com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration";
    private static final String KINETICS = "com.sx.sporeaimod.compat.create.CreateMindKinetics";
    private static final String CLIENT = "com.sx.sporeaimod.compat.create.client.CreateMindKineticsClient";

    private CreateCompatLoader() {
    }

    /**
     * Common side, called while the mod is constructed. Registers the drive's block, item and block
     * entity on the given mod bus, then constructs CreateMindKinetics, which adds the seat dismount
     * and hand-crank runtime (its own registration attempt is then a no-op). Does nothing when
     * Create is absent.
     */
    public static void register(boolean createLoaded, IEventBus modEventBus) {
        if (!createLoaded) {
            return;
        }
        try {
            Class.forName(REGISTRATION).getMethod("register", Object.class).invoke(null, modEventBus);
            Class.forName(KINETICS).getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            throw failure("Cannot register Create Mind Kinetics content", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register Create Mind Kinetics content", e);
        }
    }

    /**
     * Client side: the drive's partial models, its block-entity renderer and the Ponder scene.
     * Does nothing when Create is absent.
     */
    public static void registerClient(boolean createLoaded, IEventBus modEventBus) {
        if (!createLoaded) {
            return;
        }
        try {
            Class.forName(CLIENT).getMethod("register", Object.class).invoke(null, modEventBus);
        } catch (InvocationTargetException e) {
            throw failure("Cannot register Create Mind Kinetics client content", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register Create Mind Kinetics client content", e);
        }
    }

    /** A runtime failure inside the target is rethrown as it is, as CreateMindKinetics does. */
    private static RuntimeException failure(String message, Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            return runtime;
        }
        return new IllegalStateException(message, cause);
    }
}
