/*
 * Connects a drive's stored binding to the bound Mind's nutrient power. sample and consumeForLoad
 * both first resolve the Mind. Only a HumanoidMindEntity in the drive's own level within 32 blocks
 * of the drive qualifies. When none qualifies, sample gives STOPPED and consumeForLoad pays zero;
 * otherwise the work goes to a new MindGirlPowerSource bound to that Mind.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Adapts the currently loaded bound Mind to the generator output contract.
 * Nutrient and lifecycle rules remain in {@link MindGirlPowerSource}.
 */
public final class MindDrivePowerService {
    private static final double MAX_MIND_DISTANCE_SQR = 32.0D * 32.0D;

    private MindDrivePowerService() {
    }

    public static MindGeneratorOutput sample(ServerLevel driveLevel, BlockPos drivePos,
                                             UUID boundMindId, boolean reversed) {
        HumanoidMindEntity mindGirl = resolveConnectedMind(
                driveLevel, drivePos, boundMindId);
        if (mindGirl == null) {
            return MindGeneratorOutput.STOPPED;
        }
        MindPowerSnapshot nativePower = MindGirlPowerSource.bind(mindGirl).sample();
        // Direction only sets the sign of the value passed to fromNativePower: 32 forward, -32
        // reversed.
        return MindGeneratorOutput.fromNativePower(
                nativePower, reversed ? -32.0F : 32.0F);
    }

    public static int consumeForLoad(ServerLevel driveLevel, BlockPos drivePos,
                                     UUID boundMindId, int requestedNutrients) {
        // Non-positive requests return before any Mind lookup.
        if (requestedNutrients <= 0) {
            return 0;
        }
        HumanoidMindEntity mindGirl = resolveConnectedMind(
                driveLevel, drivePos, boundMindId);
        if (mindGirl == null) {
            return 0;
        }
        return MindGirlPowerSource.bind(mindGirl).consumeForLoad(requestedNutrients);
    }

    private static HumanoidMindEntity resolveConnectedMind(ServerLevel driveLevel,
                                                           BlockPos drivePos,
                                                           UUID boundMindId) {
        if (driveLevel == null || drivePos == null || boundMindId == null) {
            return null;
        }
        Entity mind = MindIdentityManager.findMindEntity(
                driveLevel.m_7654_(), boundMindId);
        if (!(mind instanceof HumanoidMindEntity mindGirl)) {
            return null;
        }
        // A bound Mind now in another level stops powering the drive. This method leaves the
        // stored binding untouched.
        if (mind.m_9236_() != driveLevel) {
            return null;
        }
        // Distance is taken to m_82512_ of the drive position. Example: a Mind 30 blocks away
        // gives 900, within 1024, and qualifies.
        if (mind.m_20238_(Vec3.m_82512_(drivePos)) > MAX_MIND_DISTANCE_SQR) {
            return null;
        }
        return mindGirl;
    }
}
