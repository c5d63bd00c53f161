// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;

/**
 * Runs the mod's game tests: every @GameTest method of the @GameTestHolder("spore_ai") classes, one
 * after the other, each in its own 16x16 area of the overworld near the spawn (on the ground, y 63),
 * ticking the game until the test succeeds, fails or times out. Entities left in the area are removed.
 */
public final class GameTestRunner {
    private static final String MOD_ID = "spore_ai";
    private static final int SPACING = 24;

    /** The outcome of one test. */
    public record Result(String name, boolean passed, long ticks, String message) {
    }

    private GameTestRunner() {
    }

    public static List<Result> run(Host host, PrintStream out) {
        List<Method> tests = findTests();
        List<Result> results = new ArrayList<>();
        for (int i = 0; i < tests.size(); i++) {
            // Tests sit on a grid five wide, 24 blocks between origins, with no structure template
            // placed, unlike Minecraft's game test framework, which builds each test's structure
            // first; e.g. the eighth test (i = 7) gets x (2 - 2) * 24 = 0 and z (1 - 2) * 24 + 4 =
            // -20.
            BlockPos origin = new BlockPos((i % 5 - 2) * SPACING, 63, (i / 5 - 2) * SPACING + 4);
            Result result = runTest(host, tests.get(i), origin);
            results.add(result);
            out.println((result.passed() ? "PASS " : "FAIL ") + result.name() + " (" + result.ticks() + " ticks)"
                    + (result.passed() ? "" : ": " + result.message()));
        }
        long passed = results.stream().filter(Result::passed).count();
        out.println(passed + " passed, " + (results.size() - passed) + " failed");
        return results;
    }

    private static List<Method> findTests() {
        List<Method> tests = new ArrayList<>();
        for (Class<?> type : ModLoader.modClasses()) {
            GameTestHolder holder = type.getAnnotation(GameTestHolder.class);
            if (holder == null || !holder.value().equals(MOD_ID)) {
                continue;
            }
            List<Method> methods = new ArrayList<>();
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(GameTest.class)) {
                    methods.add(method);
                }
            }
            methods.sort(Comparator.comparing(Method::getName));
            tests.addAll(methods);
        }
        return tests;
    }

    private static String name(Method method) {
        return method.getDeclaringClass().getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
    }

    private static Result runTest(Host host, Method method, BlockPos origin) {
        ServerLevel level = host.server().m_129783_();
        GameTest annotation = method.getAnnotation(GameTest.class);
        GameTestInfo info = new GameTestInfo(name(method), level, origin, annotation.m_177042_());
        GameTestHelper helper = new GameTestHelper(info);
        info.start(() -> invoke(method, helper));
        // One test at a time, ticked until done, where Minecraft's framework runs tests in batches
        // side by side.
        while (!info.isDone()) {
            host.tick(1);
            info.tick();
        }
        clearArea(level, origin);
        Throwable error = info.getError();
        // Every failure counts here, including tests the framework would treat as optional
        // (required = false).
        return new Result(info.getTestName(), error == null, info.getTick(),
                error == null ? "" : error instanceof GameTestAssertException ? error.getMessage() : error.toString());
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.setAccessible(true);
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                Constructor<?> constructor = method.getDeclaringClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                target = constructor.newInstance();
            }
            method.invoke(target, helper);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run game test " + method, e);
        }
    }

    private static void clearArea(ServerLevel level, BlockPos origin) {
        AABB area = new AABB(origin.m_123341_() - 1, origin.m_123342_() - 1, origin.m_123343_() - 1,
                origin.m_123341_() + 17, origin.m_123342_() + 17, origin.m_123343_() + 17);
        for (Entity entity : level.m_6249_(null, area, entity -> !(entity instanceof ServerPlayer))) {
            entity.m_146870_();
        }
    }
}
