/*
 * Serves as the MindNutrientPower factory and, on construction, registers Create-specific content
 * only if Forge's ModList class exists and reports the "create" mod as loaded. Forge and the
 * registration class are reached through reflection, so this class loads without them. Once both
 * checks pass, it hands the mod event bus to CreateMindKineticsRegistration, then installs the
 * seat dismount handler and the hand crank runtime.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.kinetics.MindNutrientPower;

import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

public final class CreateMindKinetics implements MindNutrientPower.Factory {
    public CreateMindKinetics() {
        registerRuntimeContentIfAvailable();
    }

    @Override
    public MindNutrientPower bind(UUID mindId, MindNutrientPower.Account account) {
        return new MindNutrientPower(mindId, account);
    }

    private static void registerRuntimeContentIfAvailable() {
        ClassLoader loader = CreateMindKinetics.class.getClassLoader();
        Class<?> modListClass;
        try {
            modListClass = Class.forName("net.minecraftforge.fml.ModList", true, loader);
        } catch (ClassNotFoundException isolatedContractEnvironment) {
            return;
        }
        try {
            Object modList = modListClass.getMethod("get").invoke(null);
            boolean createLoaded = (boolean) modListClass.getMethod("isLoaded", String.class)
                    .invoke(modList, "create");
            if (!createLoaded) {
                return;
            }
            Class<?> contextClass = Class.forName("net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext",
                    true, loader);
            Object context = contextClass.getMethod("get").invoke(null);
            Object modEventBus = contextClass.getMethod("getModEventBus").invoke(context);
            Class<?> registration = Class.forName(
                    "com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration", true, loader);
            registration.getMethod("register", Object.class).invoke(null, modEventBus);
            CreateMindSeatDismount.register();
            MindHandCrankRuntime.register();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Cannot register Create Mind Kinetics content", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot register Create Mind Kinetics content", e);
        }
    }
}
