/*
 * Lets a player near a drive block inspect, bind, unbind or reverse the Mind bound to it. Every
 * action starts with validateDrive, which needs the player within 8 blocks of the drive's center
 * and a MindDriveBindingTarget at that position; its failure Result is returned unchanged.
 * snapshot lists nearby Minds as candidates. bind re-checks one id more strictly before writing it
 * into the target. The target's bound id and reversed flag are the only state these methods
 * change.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MultiMindWorldData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindDriveBindingService {
    public enum Result {
        SUCCESS,
        INVALID_REQUEST,
        DRIVE_NOT_FOUND,
        PLAYER_TOO_FAR,
        MIND_NOT_FOUND,
        MIND_UNAVAILABLE,
        MIND_WRONG_DIMENSION,
        MIND_TOO_FAR
    }

    public record Candidate(UUID mindId, String displayName) {
    }

    public record Snapshot(BlockPos drivePos, UUID boundMindId, boolean reversed,
                           List<Candidate> candidates, Result result) {
        /**
         * A null candidate list becomes empty and is otherwise copied; a null result becomes
         * INVALID_REQUEST.
         */
        public Snapshot {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            result = result == null ? Result.INVALID_REQUEST : result;
        }
    }

    /**
     * Ranges are stored squared to match squared-distance calls: 8 blocks gives 64 and 32 blocks
     * gives 1024.
     */
    private static final double PLAYER_INTERACTION_RANGE_SQR = 8.0D * 8.0D;
    private static final double MANUAL_CANDIDATE_RANGE_SQR = 32.0D * 32.0D;
    private static final int MAX_CANDIDATES = 32;

    private record DriveValidation(MindDriveBindingTarget target, Result result) {
    }

    private MindDriveBindingService() {
    }

    public static Snapshot snapshot(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return new Snapshot(drivePos, null, false, List.of(), drive.result());
        }

        // Both registries are taken from the server's m_129783_ level, not from the player's
        // level, whatever dimension the player is in.
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multiMind = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        Set<UUID> seen = new HashSet<>();
        List<Candidate> candidates = new ArrayList<>();
        // Scans every entity of the player's level. It keeps those that pass m_6084_, are Mind
        // entities, and lie within squared distance 1024 of the drive center.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (!entity.m_6084_()
                    || !MindIdentityManager.isMindEntity(entity)
                    || entity.m_20275_(drivePos.m_123341_() + 0.5D,
                    drivePos.m_123342_() + 0.5D,
                    drivePos.m_123343_() + 0.5D) > MANUAL_CANDIDATE_RANGE_SQR) {
                continue;
            }
            UUID mindId = MindIdentityManager.ensureMindId(entity);
            // seen drops a second entity carrying the same mind id, so each Mind is listed once.
            // Archived and permanently dead ids are skipped.
            if (mindId == null || !seen.add(mindId)
                    || multiMind.isArchived(mindId)
                    || hive.isPermanentlyDead(mindId)) {
                continue;
            }
            candidates.add(new Candidate(mindId,
                    MindIdentityManager.getDisplayName(player.f_8924_, mindId)));
        }
        // Sorts by display name ignoring case, with ties broken by the UUID string, so the order
        // is stable between calls. The cap then keeps the first 32: with 40 Minds nearby, the 32
        // earliest in that order are listed.
        candidates.sort(Comparator
                .comparing(Candidate::displayName,
                        String.CASE_INSENSITIVE_ORDER)
                .thenComparing(candidate -> candidate.mindId().toString()));
        if (candidates.size() > MAX_CANDIDATES) {
            candidates = new ArrayList<>(candidates.subList(0, MAX_CANDIDATES));
        }
        return new Snapshot(drivePos, drive.target().getBoundMindId(),
                drive.target().isReversed(), candidates, Result.SUCCESS);
    }

    /**
     * Checks run in order: id, drive, Mind found, m_6084_, same level, registry state and the
     * player's authority over the Mind, range. The first failure is returned and nothing is bound.
     */
    public static Result bind(ServerPlayer player, BlockPos drivePos, UUID mindId) {
        // A null id is refused before the drive is even checked.
        if (mindId == null) {
            return Result.INVALID_REQUEST;
        }
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        Entity entity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        if (entity == null) {
            return Result.MIND_NOT_FOUND;
        }
        if (!entity.m_6084_()) {
            return Result.MIND_UNAVAILABLE;
        }
        // Compares level objects directly, so a Mind in any other level of the same server is
        // refused.
        if (entity.m_9236_() != player.m_284548_()) {
            return Result.MIND_WRONG_DIMENSION;
        }

        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        MultiMindWorldData multiMind = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // Unlike snapshot, this also requires the id to be known to HiveWorldData and the player
        // to hold world-action authority over it, so a listed candidate can still be refused.
        if (!hive.getKnownMindIds().contains(mindId)
                || multiMind.isArchived(mindId)
                || hive.isPermanentlyDead(mindId)
                || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return Result.MIND_UNAVAILABLE;
        }
        // Range is measured from the Mind, while validateDrive measured the player. Example: a
        // Mind 33 blocks away gives 1089, which is over 1024, so the result is MIND_TOO_FAR.
        if (entity.m_20275_(drivePos.m_123341_() + 0.5D,
                drivePos.m_123342_() + 0.5D,
                drivePos.m_123343_() + 0.5D) > MANUAL_CANDIDATE_RANGE_SQR) {
            return Result.MIND_TOO_FAR;
        }

        drive.target().setBoundMindId(mindId);
        return Result.SUCCESS;
    }

    public static Result unbind(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        // Clears the binding without checking whether one existed, so unbinding an unbound drive
        // still returns SUCCESS.
        drive.target().setBoundMindId(null);
        return Result.SUCCESS;
    }

    public static Result toggleDirection(ServerPlayer player, BlockPos drivePos) {
        DriveValidation drive = validateDrive(player, drivePos);
        if (drive.target() == null) {
            return drive.result();
        }
        MindDriveBindingTarget target = drive.target();
        // Flips direction whether or not a Mind is bound.
        target.setReversed(!target.isReversed());
        return Result.SUCCESS;
    }

    private static DriveValidation validateDrive(ServerPlayer player, BlockPos drivePos) {
        if (player == null || drivePos == null) {
            return new DriveValidation(null, Result.INVALID_REQUEST);
        }
        // Squared distance from the player to the block center. Example: standing 9 blocks
        // straight above gives 81, which is over 64, so the result is PLAYER_TOO_FAR.
        if (player.m_20275_(drivePos.m_123341_() + 0.5D,
                drivePos.m_123342_() + 0.5D,
                drivePos.m_123343_() + 0.5D) > PLAYER_INTERACTION_RANGE_SQR) {
            return new DriveValidation(null, Result.PLAYER_TOO_FAR);
        }
        // Whatever m_7702_ returns at the position must implement MindDriveBindingTarget; anything
        // else, including null, counts as no drive.
        if (!(player.m_284548_().m_7702_(drivePos) instanceof MindDriveBindingTarget target)) {
            return new DriveValidation(null, Result.DRIVE_NOT_FOUND);
        }
        return new DriveValidation(target, Result.SUCCESS);
    }
}
