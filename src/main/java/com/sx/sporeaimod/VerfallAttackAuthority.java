/*
 * Lets other code check a mob's attack goal and its three head target ids against a central target
 * and protection rule, using reflection cached per concrete class. Goal objects are mapped to
 * their owning mob through a cached GoalPlan, and the mob's m_5448_ value is treated as the one
 * target that counts. Head target ids are read and reset through public getter and setter pairs
 * found once per mob class and kept in a HeadPlan. A head whose target SporeTargetProtection
 * rejects is set to -1. A snapshot of all three ids can report the one id they share.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class VerfallAttackAuthority {
    /**
     * Plans are cached per concrete class, including plans that found nothing, so discovery runs
     * once per class and a class without usable members keeps returning null, 0 or EMPTY.
     */
    private static final ConcurrentHashMap<Class<?>, GoalPlan> GOAL_PLANS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, HeadPlan> HEAD_PLANS = new ConcurrentHashMap<>();

    private VerfallAttackAuthority() {
    }

    public static Entity currentTarget(Object goal) {
        Mob mob = resolveMob(goal);
        return mob == null ? null : mob.m_5448_();
    }

    /**
     * A goal may continue only while its cached target is the very same live instance the mob
     * reports now and protection does not deny it; a swapped, dead or missing target ends it.
     */
    public static boolean canContinueGoal(Object goal, Entity cachedTarget) {
        Mob mob = resolveMob(goal);
        if (mob == null || cachedTarget == null) {
            return false;
        }
        LivingEntity authoritativeTarget = mob.m_5448_();
        return authoritativeTarget != null
            && authoritativeTarget.m_6084_()
            && authoritativeTarget == cachedTarget
            && !SporeTargetProtection.shouldDenyVerfallAttack(mob, authoritativeTarget);
    }

    /**
     * Works only on a server level; anywhere else it returns 0 without touching the heads. The
     * result is how many heads were reset, from 0 to 3.
     */
    public static int clearExactHeadTargets(Mob mob) {
        if (mob == null || !(mob.m_9236_() instanceof ServerLevel level)) {
            return 0;
        }
        HeadPlan plan = HEAD_PLANS.computeIfAbsent(mob.getClass(), VerfallAttackAuthority::discoverHeadPlan);
        return plan.clearRejected(mob, level);
    }

    public static HeadTargetSnapshot snapshotExactHeadTargets(Mob mob) {
        if (mob == null) {
            return HeadTargetSnapshot.EMPTY;
        }
        HeadPlan plan = HEAD_PLANS.computeIfAbsent(mob.getClass(), VerfallAttackAuthority::discoverHeadPlan);
        return plan.snapshot(mob);
    }

    private static Mob resolveMob(Object goal) {
        if (goal == null) {
            return null;
        }
        GoalPlan plan = GOAL_PLANS.computeIfAbsent(goal.getClass(), VerfallAttackAuthority::discoverGoalPlan);
        return plan.readMob(goal);
    }

    // Prefers a field named "mob" or "dragon"; otherwise falls back to the first Mob-typed instance field.
    private static GoalPlan discoverGoalPlan(Class<?> concreteClass) {
        Field fallback = null;
        // Walks from the concrete class up to, but not including, Object, so subclass fields are
        // seen before inherited ones and the fallback is the first Mob field in that order.
        for (Class<?> type = concreteClass; type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Mob.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                // The result of trySetAccessible is ignored; if access is still refused, readMob
                // catches IllegalAccessException and returns null.
                tryMakeAccessible(field);
                String name = field.getName().toLowerCase(Locale.ROOT);
                if (name.equals("mob") || name.equals("dragon")) {
                    return new GoalPlan(field);
                }
                if (fallback == null) {
                    fallback = field;
                }
            }
        }
        return new GoalPlan(fallback);
    }

    /**
     * Order matters: snapshot reads index 0, 1 and 2 as electrical, sonic and tar, so a class
     * missing any pair ends up with fewer than three entries.
     */
    private static HeadPlan discoverHeadPlan(Class<?> concreteClass) {
        List<HeadAccess> accesses = new ArrayList<>(3);
        addHeadAccess(concreteClass, accesses, "getElectricalTargetId", "setElectricalTargetId");
        addHeadAccess(concreteClass, accesses, "getSonicDataId", "setSonicTargetId");
        addHeadAccess(concreteClass, accesses, "getTarDataId", "setTarTargetId");
        return new HeadPlan(List.copyOf(accesses));
    }

    private static void addHeadAccess(
        Class<?> type,
        List<HeadAccess> accesses,
        String getterName,
        String setterName
    ) {
        try {
            // getMethod finds only public methods, inherited ones included; a missing getter or
            // setter drops that whole head.
            Method getter = type.getMethod(getterName);
            Method setter = type.getMethod(setterName, int.class);
            tryMakeAccessible(getter);
            tryMakeAccessible(setter);
            accesses.add(new HeadAccess(getter, setter));
        } catch (NoSuchMethodException | RuntimeException ignored) {
        }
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

    private record GoalPlan(Field mobField) {
        Mob readMob(Object goal) {
            if (mobField == null) {
                return null;
            }
            try {
                Object value = mobField.get(goal);
                return value instanceof Mob mob ? mob : null;
            } catch (IllegalAccessException | RuntimeException ignored) {
                return null;
            }
        }
    }

    private record HeadPlan(List<HeadAccess> accesses) {
        int clearRejected(Mob mob, ServerLevel level) {
            int cleared = 0;
            for (HeadAccess access : this.accesses) {
                cleared += access.clearRejected(mob, level);
            }
            return cleared;
        }

        HeadTargetSnapshot snapshot(Mob mob) {
            // Any head missing makes the positions unreliable, so the whole snapshot falls back to
            // EMPTY.
            if (this.accesses.size() != 3) {
                return HeadTargetSnapshot.EMPTY;
            }
            return new HeadTargetSnapshot(
                this.accesses.get(0).readTargetId(mob),
                this.accesses.get(1).readTargetId(mob),
                this.accesses.get(2).readTargetId(mob)
            );
        }
    }

    private record HeadAccess(Method getter, Method setter) {
        int readTargetId(Mob mob) {
            try {
                Object raw = this.getter.invoke(mob);
                // A non-numeric result or any reflective failure reads as -1, which every caller
                // here treats as no target.
                return raw instanceof Number number ? number.intValue() : -1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return -1;
            }
        }

        int clearRejected(Mob mob, ServerLevel level) {
            try {
                int targetId = readTargetId(mob);
                // Negative ids mean the head has no target, so nothing is looked up or reset.
                if (targetId < 0) {
                    return 0;
                }
                Entity target = level.m_6815_(targetId);
                if (!SporeTargetProtection.shouldDenyVerfallAttack(mob, target)) {
                    return 0;
                }
                // Resetting to -1 makes the next read of this head report no target.
                this.setter.invoke(mob, -1);
                return 1;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return 0;
            }
        }
    }

    public record HeadTargetSnapshot(
        int electricalTargetId,
        int sonicTargetId,
        int tarTargetId
    ) {
        private static final HeadTargetSnapshot EMPTY = new HeadTargetSnapshot(-1, -1, -1);

        /**
         * All three heads must agree on a positive id: (5, 5, 5) gives 5, while (5, 5, 7) or (0,
         * 0, 0) gives -1.
         */
        public int consensusTargetId() {
            return this.electricalTargetId > 0
                && this.electricalTargetId == this.sonicTargetId
                && this.electricalTargetId == this.tarTargetId
                    ? this.electricalTargetId
                    : -1;
        }
    }
}
