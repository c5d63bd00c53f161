/*
 * Serves the three crank actions a player can request on a Mind addressed by entity id: preview,
 * start cranking at a position, and stop. Each action first runs resolve, which needs a
 * HumanoidMindEntity in the player's own level that passes m_6084_ and has a mind id the player
 * may act for. When resolve fails, the result is an invalid preview marked UNAUTHORIZED. On
 * success, the answer always comes from the pluggable PreviewHandler, which by default reports
 * CREATE_UNAVAILABLE.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindCrankBehaviorService {
    public record Preview(int entityId, UUID bodyUuid, String mindName,
            BlockPos primaryPos, BlockPos operatingPos, List<BlockPos> members,
            int configuredMaximum, double requiredCapacitySU, double currentCapacitySU,
            String state, boolean backwards) {
        /**
         * Normalizes a preview: a null name becomes empty, null members become an empty list, and
         * each member becomes its m_7949_ form. A null state becomes INVALID_TARGET. primaryPos
         * and operatingPos are kept as given and may be null, as invalid relies on.
         */
        public Preview {
            mindName = mindName == null ? "" : mindName;
            members = members == null ? List.of() : members.stream()
                    .map(BlockPos::m_7949_).toList();
            members = List.copyOf(members);
            state = state == null ? "INVALID_TARGET" : state;
        }

        /**
         * Builds a preview with no positions, no members, zero maximum and capacities, and forward
         * direction, so only identity and state carry meaning.
         */
        public static Preview invalid(int entityId, UUID bodyUuid, String mindName, String state) {
            return new Preview(entityId, bodyUuid, mindName, null, null, List.of(), 0, 0.0D, 0.0D, state, false);
        }
    }

    @FunctionalInterface
    public interface PreviewHandler {
        Preview preview(ServerPlayer player, UUID mindId, HumanoidMindEntity mind);
    }

    private record Resolved(UUID mindId, HumanoidMindEntity mind) {
    }

    /**
     * The default handler reads id, UUID and display name from the mind. It is only reached after
     * resolve succeeds, so mind is non-null there.
     */
    private static PreviewHandler previewHandler = (player, mindId, mind) ->
            Preview.invalid(mind.m_19879_(), mind.m_20148_(), mind.m_5446_().getString(), "CREATE_UNAVAILABLE");

    private MindCrankBehaviorService() {
    }

    public static void setPreviewHandler(PreviewHandler handler) {
        previewHandler = Objects.requireNonNull(handler);
    }

    public static Preview snapshot(ServerPlayer player, int entityId) {
        Resolved resolved = resolve(player, entityId);
        if (resolved == null) {
            return Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED");
        }
        return previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    public static Preview start(ServerPlayer player, int entityId, BlockPos primaryPos, boolean backwards) {
        Resolved resolved = resolve(player, entityId);
        if (resolved == null || primaryPos == null) {
            return Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED");
        }
        // The assignment's boolean is ignored, and the dimension is always the player's current
        // level. The preview built afterwards is what shows the caller whether cranking took.
        MindCrankAssignmentService.assign(player, resolved.mindId(),
            player.m_284548_().m_46472_(), primaryPos, backwards);
        return previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    public static Preview stop(ServerPlayer player, int entityId) {
        Resolved resolved = resolve(player, entityId);
        if (resolved == null) {
            return Preview.invalid(entityId, new UUID(0L, 0L), "", "UNAUTHORIZED");
        }
        // The behavior change runs before the preview is built, so the returned preview reflects
        // the state after stopping.
        MindPrimaryBehaviorService.standbyAfterCrankStop(resolved.mind());
        return previewHandler.preview(player, resolved.mindId(), resolved.mind());
    }

    private static Resolved resolve(ServerPlayer player, int entityId) {
        if (player == null) {
            return null;
        }
        // The entity is looked up only in the player's level, so a Mind in another dimension
        // resolves to null and the request counts as unauthorized.
        Entity entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_()) {
            return null;
        }
        // peekMindId is used here, so a Mind with no stored id is rejected rather than given one.
        var mindId = MindIdentityManager.peekMindId(mind);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return null;
        }
        return new Resolved(mindId, mind);
    }
}
