// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/** What a game test method gets: its level, positions relative to the test, checks and scheduling. */
public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    /** getLevel. */
    public ServerLevel m_177100_() {
        return testInfo.getLevel();
    }

    private BlockPos absolutePos(BlockPos relative) {
        return testInfo.getOrigin().m_7918_(relative.m_123341_(), relative.m_123342_(), relative.m_123343_());
    }

    /** absoluteVec. */
    public Vec3 m_177227_(Vec3 relative) {
        BlockPos origin = testInfo.getOrigin();
        return relative.m_82520_(origin.m_123341_(), origin.m_123342_(), origin.m_123343_());
    }

    /** spawn: a new entity of the type standing at the bottom centre of the relative block. */
    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        Vec3 at = Vec3.m_82539_(absolutePos(new BlockPos(x, y, z)));
        E entity = type.m_20615_(m_177100_());
        if (entity == null) {
            throw new NullPointerException("Failed to create entity " + type);
        }
        entity.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, entity.m_146908_(), entity.m_146909_());
        m_177100_().m_7967_(entity);
        return entity;
    }

    /** runAfterDelay: runs the task that many ticks from now; what it throws fails the test. */
    public void m_177306_(long delay, Runnable task) {
        testInfo.setRunAtTickTime(testInfo.getTick() + delay, task);
    }

    /** succeedWhen: the test succeeds on the first tick the criterion runs without a failed check. */
    public void m_177361_(Runnable criterion) {
        testInfo.succeedWhen(criterion);
    }

    /** succeed. */
    public void m_177412_() {
        testInfo.succeed();
    }

    /** assertTrue. */
    public void m_246336_(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** assertFalse. */
    public void m_277053_(boolean condition, String message) {
        if (condition) {
            throw new GameTestAssertException(message);
        }
    }
}
