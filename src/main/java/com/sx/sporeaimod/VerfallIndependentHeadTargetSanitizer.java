/*
 * Clears a mob's stored targets when they point at an entity the caller's predicate protects,
 * without knowing the mob's class in advance. The first call for each concrete class builds a plan
 * and caches it in PLANS. The plan lists every field, and every getter/setter pair, whose
 * lowercased name contains "target". clearProtectedTargets then makes four passes over it: synced
 * data accessors, plain fields, arrays, and indexed getter/setter pairs. Each pass turns the
 * stored value into an entity through resolveCandidate, tests it, and writes back the empty form
 * chosen by clearedValue. Reflection failures are swallowed, so one odd member does not stop the
 * others.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Reflectively finds target fields, synced data and indexed target accessors on a mob
 * and clears every target that matches the given predicate.
 */
public final class VerfallIndependentHeadTargetSanitizer {
    /**
     * Keyed by the mob's concrete runtime class, so each subclass gets its own plan.
     * computeIfAbsent runs discovery once per class, and later calls only read the cached
     * immutable lists.
     */
    private static final ConcurrentHashMap<Class<?>, ReflectionPlan> PLANS = new ConcurrentHashMap<>();
    /**
     * Indexed getters are probed only at indices 0, 1 and 2; any slot beyond that is never read or
     * cleared.
     */
    private static final int HEAD_INDEX_COUNT = 3;

    private VerfallIndependentHeadTargetSanitizer() {
    }

    /**
     * A null mob or predicate is a no-op. The passes run in a fixed order, synced data first, and
     * each catches its own failures, so a member that throws is skipped while the rest still run.
     */
    public static void clearProtectedTargets(Mob mob, Predicate<Entity> protectedTarget) {
        if (mob == null || protectedTarget == null) {
            return;
        }

        ReflectionPlan plan = PLANS.computeIfAbsent(mob.getClass(), VerfallIndependentHeadTargetSanitizer::discoverPlan);
        for (Field field : plan.entityDataAccessors()) {
            clearSyncedTarget(mob, field, protectedTarget);
        }
        for (Field field : plan.directTargetFields()) {
            clearDirectTarget(mob, field, protectedTarget);
        }
        for (Field field : plan.targetArrays()) {
            clearArrayTargets(mob, field, protectedTarget);
        }
        for (IndexedTargetAccessors indexedTargetAccessors : plan.indexedTargetAccessors()) {
            clearIndexedTargets(mob, indexedTargetAccessors, protectedTarget);
        }
    }

    /**
     * Walks from the concrete class up its superclasses and stops before Mob, so members declared
     * on Mob or its ancestors never enter a plan. Fields are classified in priority order: any
     * EntityDataAccessor, static or not, goes to the synced list. Otherwise a non-static array
     * goes to the array list, and otherwise a non-static field of a supported target type goes to
     * the direct list. Any other field is ignored even if its name matches.
     */
    private static ReflectionPlan discoverPlan(Class<?> concreteClass) {
        List<Field> entityDataAccessors = new ArrayList<>();
        List<Field> directTargetFields = new ArrayList<>();
        List<Field> targetArrays = new ArrayList<>();
        List<Method> targetGetters = new ArrayList<>();
        List<Method> targetSetters = new ArrayList<>();

        for (Class<?> type = concreteClass; type != null && type != Mob.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("target")) {
                    continue;
                }
                // If making the field accessible quietly fails, the field still enters the plan;
                // later get and set calls then throw, and the clear passes swallow that.
                tryMakeAccessible(field);
                if (EntityDataAccessor.class.isAssignableFrom(field.getType())) {
                    entityDataAccessors.add(field);
                } else if (!Modifier.isStatic(field.getModifiers())
                        && field.getType().isArray()) {
                    targetArrays.add(field);
                } else if (!Modifier.isStatic(field.getModifiers())
                        && (Entity.class.isAssignableFrom(field.getType())
                        || field.getType() == int.class
                        || field.getType() == Integer.class
                        || field.getType() == UUID.class
                        || Optional.class.isAssignableFrom(field.getType())
                        || OptionalInt.class.isAssignableFrom(field.getType()))) {
                    directTargetFields.add(field);
                }
            }

            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("target")) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                // A getter takes exactly one int and returns a supported target type; a setter
                // takes an int plus a supported value type, and its return type is not checked.
                if (params.length == 1
                        && params[0] == int.class
                        && supportedTargetValue(method.getReturnType())) {
                    tryMakeAccessible(method);
                    targetGetters.add(method);
                } else if (params.length == 2
                        && params[0] == int.class
                        && supportedClearValue(params[1])) {
                    tryMakeAccessible(method);
                    targetSetters.add(method);
                }
            }
        }

        // Getters without a matching setter are dropped, since a target found at an index could
        // not be written back.
        List<IndexedTargetAccessors> indexedTargetAccessors = new ArrayList<>();
        for (Method getter : targetGetters) {
            Method setter = findSetter(getter, targetSetters);
            if (setter != null) {
                indexedTargetAccessors.add(new IndexedTargetAccessors(getter, setter));
            }
        }

        return new ReflectionPlan(
                List.copyOf(entityDataAccessors),
                List.copyOf(directTargetFields),
                List.copyOf(targetArrays),
                List.copyOf(indexedTargetAccessors)
        );
    }

    private static void clearSyncedTarget(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            // A static accessor field is read with a null instance and an instance field from the
            // mob; a null or non-accessor value ends the call.
            Object rawAccessor = field.get(Modifier.isStatic(field.getModifiers()) ? null : mob);
            if (!(rawAccessor instanceof EntityDataAccessor<?> accessor)) {
                return;
            }

            Object value = getEntityData(mob, accessor);
            Entity candidate = resolveCandidate(mob, value);
            if (candidate == null || !protectedTarget.test(candidate)) {
                return;
            }

            // A null value never reaches this line because resolveCandidate returns null for it
            // and the method returns early. The value's runtime class picks the empty form, so an
            // Optional holding an entity becomes Optional.empty().
            Object cleared = clearedValue(value, value == null ? Object.class : value.getClass());
            if (cleared != Unsupported.INSTANCE) {
                setEntityData(mob, accessor, cleared);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearDirectTarget(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            Object value = field.get(mob);
            Entity candidate = resolveCandidate(mob, value);
            if (candidate == null || !protectedTarget.test(candidate)) {
                return;
            }

            Object cleared = clearedValue(value, field.getType());
            // Final fields are resolved and tested but left unwritten.
            if (cleared != Unsupported.INSTANCE && !Modifier.isFinal(field.getModifiers())) {
                field.set(mob, cleared);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearArrayTargets(Mob mob, Field field, Predicate<Entity> protectedTarget) {
        try {
            Object array = field.get(mob);
            // Elements are replaced inside the existing array, so the field is never reassigned
            // and a final array field is still cleared. An exception on one element ends the loop
            // for the rest of that array.
            if (array == null || !field.getType().isArray()) {
                return;
            }

            int length = Array.getLength(array);
            for (int i = 0; i < length; i++) {
                Object value = Array.get(array, i);
                Entity candidate = resolveCandidate(mob, value);
                if (candidate == null || !protectedTarget.test(candidate)) {
                    continue;
                }
                Object cleared = clearedValue(value, field.getType().getComponentType());
                if (cleared != Unsupported.INSTANCE) {
                    Array.set(array, i, cleared);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    private static void clearIndexedTargets(Mob mob, IndexedTargetAccessors indexedTargetAccessors,
                                            Predicate<Entity> protectedTarget) {
        Method getter = indexedTargetAccessors.getter();
        Method setter = indexedTargetAccessors.setter();
        // The try sits inside the loop, so a getter that throws at one index still lets the
        // remaining indices be tried.
        for (int index = 0; index < HEAD_INDEX_COUNT; index++) {
            try {
                Object value = getter.invoke(mob, index);
                Entity candidate = resolveCandidate(mob, value);
                if (candidate == null || !protectedTarget.test(candidate)) {
                    continue;
                }
                // The empty value is chosen from the setter's value parameter type, because that
                // is what the setter will accept.
                Object cleared = clearedValue(value, setter.getParameterTypes()[1]);
                if (cleared != Unsupported.INSTANCE) {
                    setter.invoke(mob, index, cleared);
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Expects the getter's lowercased name with "get" swapped for "set", so getHeadTarget pairs
     * with "setheadtarget". A getter not starting with "get" expects a setter with its own
     * lowercased name. An exact name match wins at once. Otherwise the first setter declared in
     * the same class as the getter, or in a class above or below it, is returned even if its name
     * differs. Null comes back only when no setter is related.
     */
    private static Method findSetter(Method getter, List<Method> setters) {
        String getterName = getter.getName().toLowerCase(Locale.ROOT);
        String expected = getterName.startsWith("get")
                ? "set" + getterName.substring(3)
                : getterName;
        Method fallback = null;
        for (Method setter : setters) {
            String setterName = setter.getName().toLowerCase(Locale.ROOT);
            if (setterName.equals(expected)) {
                return setter;
            }
            boolean relatedClass = setter.getDeclaringClass().isAssignableFrom(getter.getDeclaringClass())
                    || getter.getDeclaringClass().isAssignableFrom(setter.getDeclaringClass());
            if (fallback == null && relatedClass) {
                fallback = setter;
            }
        }
        return fallback;
    }

    private static boolean supportedTargetValue(Class<?> type) {
        return Entity.class.isAssignableFrom(type)
                || type == int.class
                || type == Integer.class
                || type == UUID.class
                || Optional.class.isAssignableFrom(type)
                || OptionalInt.class.isAssignableFrom(type);
    }

    private static boolean supportedClearValue(Class<?> type) {
        return supportedTargetValue(type);
    }

    /**
     * An Entity is returned as is. A positive Integer, or a present positive OptionalInt, is
     * looked up by id through the mob and kept only if the found entity reports that same id. A
     * UUID is looked up only when the mob's level object is a ServerLevel. An Optional is
     * unwrapped recursively. Zero, negative ids, empty optionals and other types give null, which
     * makes callers skip the value.
     */
    private static Entity resolveCandidate(Mob mob, Object value) {
        if (value instanceof Entity entity) {
            return entity;
        }
        if (value instanceof Integer id) {
            if (id <= 0) {
                return null;
            }
            Entity target = mob.m_9236_().m_6815_(id);
            return target != null && target.m_19879_() == id ? target : null;
        }
        if (value instanceof UUID uuid
                && mob.m_9236_() instanceof ServerLevel serverLevel) {
            return serverLevel.m_8791_(uuid);
        }
        if (value instanceof Optional<?> optional) {
            return optional.map(v -> resolveCandidate(mob, v)).orElse(null);
        }
        if (value instanceof OptionalInt optionalInt) {
            int id = optionalInt.orElse(0);
            if (id <= 0) {
                return null;
            }
            Entity target = mob.m_9236_().m_6815_(id);
            return target != null && target.m_19879_() == id ? target : null;
        }
        return null;
    }

    /**
     * Both the declared type and the current value's class are checked, so a field typed Object
     * that holds an Integer still gets 0. Entity and UUID slots are nulled, and a boxed 0 is
     * unboxed by reflection for primitive int targets. Other types return the Unsupported marker,
     * meaning leave unchanged.
     */
    private static Object clearedValue(Object current, Class<?> declaredType) {
        if (declaredType == int.class || declaredType == Integer.class || current instanceof Integer) {
            return 0;
        }
        if (Optional.class.isAssignableFrom(declaredType) || current instanceof Optional) {
            return Optional.empty();
        }
        if (OptionalInt.class.isAssignableFrom(declaredType) || current instanceof OptionalInt) {
            return OptionalInt.empty();
        }
        if (Entity.class.isAssignableFrom(declaredType) || current instanceof Entity) {
            return null;
        }
        if (declaredType == UUID.class || current instanceof UUID) {
            return null;
        }
        return Unsupported.INSTANCE;
    }

    private static void tryMakeAccessible(Field field) {
        try {
            field.trySetAccessible();
        } catch (RuntimeException ignored) {
        }
    }

    private static void tryMakeAccessible(Method method) {
        try {
            method.trySetAccessible();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Raw types let an accessor whose value type is unknown here be used without generic casts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object getEntityData(Mob mob, EntityDataAccessor accessor) {
        return mob.m_20088_().m_135370_(accessor);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setEntityData(Mob mob, EntityDataAccessor accessor, Object value) {
        mob.m_20088_().m_135381_(accessor, value);
    }

    /**
     * Marker distinct from null, because null is itself a valid cleared value for entity and UUID
     * targets.
     */
    private enum Unsupported {
        INSTANCE
    }

    /**
     * Immutable lists built once by discoverPlan and shared by every caller through PLANS.
     */
    private record ReflectionPlan(List<Field> entityDataAccessors,
                                  List<Field> directTargetFields,
                                  List<Field> targetArrays,
                                  List<IndexedTargetAccessors> indexedTargetAccessors) {
    }

    private record IndexedTargetAccessors(Method getter, Method setter) {
    }
}
