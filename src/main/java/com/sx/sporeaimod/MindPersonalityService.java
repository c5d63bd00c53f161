/*
 * Handles reads and writes of a mind's personality settings: profile, style traits, advanced
 * script, reply colour and the one-time legacy template decision. Every write runs the same gates
 * in order: request shape, view access, archive state, edit permission, content checks, then an
 * optimistic revision compare followed by a store write that is also given the expected revision.
 * Rejections before the view check return only a reason. Later rejections also carry a fresh
 * snapshot, so the caller can redraw from current state. The shorter `mutate` overloads fill
 * omitted fields from stored values and delegate to the full one. Successful writes other than
 * legacy dismissal notify `HivemindAIController` before building the returned snapshot.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Transaction boundary for per-mind personality customization. */
public final class MindPersonalityService {
    /**
     * Fallback passed to `getStoredAffection` in `buildSnapshot` when no affection value is stored
     * for this mind and player.
     */
    private static final double DEFAULT_AFFECTION = 50.0D;

    private MindPersonalityService() {
    }

    /**
     * Returns null, not a result object, when the player cannot view the mind, so callers must
     * null-check before reading the snapshot.
     */
    public static MindPersonalitySnapshot snapshot(ServerPlayer player, UUID mindId) {
        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return null;
        }
        return buildSnapshot(player, mindId);
    }

    /**
     * `requestedReplyColor` is passed to the store as given. Only the profile, traits and script
     * go through the checks below.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer player,
            UUID mindId,
            MindPersonalityProfile requestedProfile,
            List<MindPersonalityStyleTrait> requestedStyleTraits,
            String requestedAdvancedScript,
            HiveConfig.MindReplyColor requestedReplyColor,
            long expectedRevision
    ) {
        // A negative revision can never match a stored one, so it is rejected here, before any
        // world data is touched. No snapshot is built at this point.
        if (player == null || mindId == null || requestedProfile == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.INVALID_REQUEST
            );
        }

        // Unviewable minds are reported as not found and get no snapshot, so the response carries
        // none of the mind's data.
        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.MIND_NOT_FOUND
            );
        }

        ServerLevel overworld = player.m_284548_()
                .m_7654_()
                .m_129783_();
        // Archive state is checked before edit permission. An archived mind therefore reports
        // ARCHIVED_MIND even to a player who also lacks edit rights.
        if (MultiMindWorldData.get(overworld).isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(player, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(player, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(player, mindId)
            );
        }

        // Rebuilds the profile from its seven components, so the store receives an instance made
        // by this constructor rather than the caller's object.
        MindPersonalityProfile canonical = new MindPersonalityProfile(
                requestedProfile.yandere(),
                requestedProfile.tsundere(),
                requestedProfile.aloof(),
                requestedProfile.gentle(),
                requestedProfile.sharpTongue(),
                requestedProfile.dominant(),
                requestedProfile.fungalTone()
        );
        // The store is later given `validated.styleTraits()` and `validated.advancedScript()`, not
        // the raw arguments, so whatever form the rules return is what gets saved.
        MindPersonalityCustomizationRules.Validation validated =
                MindPersonalityCustomizationRules.validate(
                        requestedStyleTraits,
                        requestedAdvancedScript
                );
        if (!validated.valid()) {
            // The rules' error is translated into a mutation reason by `validationReason`.
            return new MindPersonalityMutationResult(
                    validationReason(validated.error()),
                    buildSnapshot(player, mindId)
            );
        }

        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);
        // Optimistic concurrency: the client sends back the revision from its last snapshot. For
        // example, a client that saw 4 while the store is at 5 gets STALE_REVISION and a snapshot
        // carrying 5 to retry against.
        long currentRevision = store.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        // `trySet` also receives the expected revision, and a false return is reported the same
        // way as a mismatch seen just above.
        if (!store.trySet(
                mindId,
                canonical,
                validated.styleTraits(),
                validated.advancedScript(),
                requestedReplyColor,
                expectedRevision
        )) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        // The controller is notified only after a successful write. The snapshot is built
        // afterwards, so it carries the post-write revision.
        HivemindAIController.onPersonalityRevisionChanged(player.f_8924_, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(player, mindId));
    }

    /**
     * Keeps the mind's stored reply colour while changing the other fields, by reading it and
     * delegating to the full overload.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer player,
            UUID mindId,
            MindPersonalityProfile requestedProfile,
            List<MindPersonalityStyleTrait> requestedStyleTraits,
            String requestedAdvancedScript,
            long expectedRevision
    ) {
        // The null guard avoids dereferencing a null player here. The delegate then rejects null
        // player or mind as INVALID_REQUEST.
        HiveConfig.MindReplyColor currentColor = player == null || mindId == null
                ? null
                : MindPersonalitySavedData.get(
                                player.m_284548_()
                                        .m_7654_()
                                        .m_129783_()
                        )
                        .replyColor(mindId);
        return mutate(
                player,
                mindId,
                requestedProfile,
                requestedStyleTraits,
                requestedAdvancedScript,
                currentColor,
                expectedRevision
        );
    }

    /**
     * Profile-only edit: stored style traits and script are reused, and through the overload above
     * the stored colour is reused too.
     */
    public static MindPersonalityMutationResult mutate(
            ServerPlayer player,
            UUID mindId,
            MindPersonalityProfile requestedProfile,
            long expectedRevision
    ) {
        MindPersonalitySavedData store;
        // With a null player or mind, no store can be reached. Placeholder empty values are passed
        // so the full overload returns INVALID_REQUEST.
        if (player == null || mindId == null) {
            return mutate(
                    player,
                    mindId,
                    requestedProfile,
                    List.of(),
                    "",
                    expectedRevision
            );
        }
        store = MindPersonalitySavedData.get(
                player.m_284548_()
                        .m_7654_()
                        .m_129783_()
        );
        return mutate(
                player,
                mindId,
                requestedProfile,
                store.styleTraits(mindId),
                store.advancedScript(mindId),
                expectedRevision
        );
    }

    /**
     * Restores defaults behind the same gates as `mutate`, but with no content validation, since
     * the values written are fixed.
     */
    public static MindPersonalityMutationResult reset(
            ServerPlayer player,
            UUID mindId,
            long expectedRevision
    ) {
        if (player == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.INVALID_REQUEST
            );
        }

        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.MIND_NOT_FOUND
            );
        }

        ServerLevel overworld = player.m_284548_()
                .m_7654_()
                .m_129783_();
        if (MultiMindWorldData.get(overworld).isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(player, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(player, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(player, mindId)
            );
        }

        // The profile becomes `canonicalDefault()`, the traits an empty list and the script an
        // empty string.
        MindPersonalityProfile canonical = MindPersonalityProfile.canonicalDefault();
        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);
        long currentRevision = store.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        // This `trySet` call passes no reply colour argument.
        if (!store.trySet(mindId, canonical, List.of(), "", expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        HivemindAIController.onPersonalityRevisionChanged(player.f_8924_, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(player, mindId));
    }

    /**
     * Applies the server-wide legacy personality template as this mind's advanced script. It is
     * allowed only while the mind's legacy decision is still NOT_DECIDED.
     */
    public static MindPersonalityMutationResult importLegacy(
            ServerPlayer player,
            UUID mindId,
            long expectedRevision
    ) {
        if (player == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.INVALID_REQUEST
            );
        }

        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.MIND_NOT_FOUND
            );
        }

        ServerLevel overworld = player.m_284548_()
                .m_7654_()
                .m_129783_();
        if (MultiMindWorldData.get(overworld).isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(player, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(player, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(player, mindId)
            );
        }

        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);
        // Any decision already recorded, import or dismissal, makes repeat calls return
        // LEGACY_ALREADY_DECIDED without writing.
        if (store.legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_ALREADY_DECIDED,
                    buildSnapshot(player, mindId)
            );
        }
        // The template is read from config on each call, so a config change between snapshot and
        // import is seen here.
        String legacyTemplate = HiveConfig.PERSONALITY.get();
        if (!MindPersonalityCustomizationRules.hasLegacyTemplate(legacyTemplate)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_NOT_AVAILABLE,
                    buildSnapshot(player, mindId)
            );
        }
        MindPersonalityCustomizationRules.Validation validated =
                MindPersonalityCustomizationRules.validateLegacyTemplate(legacyTemplate);
        // Any validation error on the template is reported as LEGACY_TEMPLATE_UNSAFE instead of
        // being mapped through `validationReason`.
        if (!validated.valid()) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_TEMPLATE_UNSAFE,
                    buildSnapshot(player, mindId)
            );
        }
        // The revision is compared only after the legacy checks, so a stale client with an
        // already-decided mind gets LEGACY_ALREADY_DECIDED, not STALE_REVISION.
        long currentRevision = store.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        // Only the validated advanced script is passed, and the store is given the expected
        // revision for its own check.
        if (!store.tryImportLegacy(mindId, validated.advancedScript(), expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        HivemindAIController.onPersonalityRevisionChanged(player.f_8924_, mindId);
        return MindPersonalityMutationResult.ok(buildSnapshot(player, mindId));
    }

    /**
     * Records that the legacy template was declined, behind the same gates as `importLegacy`
     * except the template checks. Success returns a snapshot without calling
     * `onPersonalityRevisionChanged`.
     */
    public static MindPersonalityMutationResult dismissLegacy(
            ServerPlayer player,
            UUID mindId,
            long expectedRevision
    ) {
        if (player == null || mindId == null || expectedRevision < 0L) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.INVALID_REQUEST
            );
        }

        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return MindPersonalityMutationResult.of(
                    MindPersonalityMutationResult.Reason.MIND_NOT_FOUND
            );
        }

        ServerLevel overworld = player.m_284548_()
                .m_7654_()
                .m_129783_();
        if (MultiMindWorldData.get(overworld).isArchived(mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.ARCHIVED_MIND,
                    buildSnapshot(player, mindId)
            );
        }
        if (!MindAIProfilePermissionService.canEdit(player, mindId)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.NO_PERMISSION,
                    buildSnapshot(player, mindId)
            );
        }

        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);
        if (store.legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.LEGACY_ALREADY_DECIDED,
                    buildSnapshot(player, mindId)
            );
        }
        long currentRevision = store.revision(mindId);
        if (currentRevision != expectedRevision) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        // A false return is reported as a stale revision, the same way as in the other write
        // paths.
        if (!store.tryDismissLegacy(mindId, expectedRevision)) {
            return new MindPersonalityMutationResult(
                    MindPersonalityMutationResult.Reason.STALE_REVISION,
                    buildSnapshot(player, mindId)
            );
        }
        return MindPersonalityMutationResult.ok(buildSnapshot(player, mindId));
    }

    /**
     * Assembles what the client sees from three overworld stores: the hive for name, active mind,
     * body stage and affection, the registry for archive state, and the personality store for
     * settings, legacy state and revision. The revision included here is what a client should send
     * back as `expectedRevision`.
     */
    private static MindPersonalitySnapshot buildSnapshot(ServerPlayer player, UUID mindId) {
        ServerLevel overworld = player.m_284548_()
                .m_7654_()
                .m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData registry = MultiMindWorldData.get(overworld);
        MindPersonalitySavedData store = MindPersonalitySavedData.get(overworld);

        boolean archived = registry.isArchived(mindId);
        // Archived minds are shown as not editable, whatever the permission service would say.
        boolean canEdit = !archived && MindAIProfilePermissionService.canEdit(player, mindId);
        // Calling `equals` on `mindId` yields false rather than throwing when the player has no
        // active mind.
        boolean active = mindId.equals(hive.getActiveMind(
                player.m_20148_()
        ));
        MindBodyStage stage = hive.getBodyStage(mindId);
        boolean humanoid = stage == MindBodyStage.HUMANOID;
        // Affection is per mind and per player. It falls back to 50.0 when nothing is stored for
        // the pair.
        double affection = hive.getStoredAffection(
                mindId,
                player.m_20148_(),
                DEFAULT_AFFECTION
        );
        String affectionStage = new HiveAffection(affection).stage();
        LegacyPersonalityImportState legacyState = store.legacyImportState(mindId);
        // The legacy offer is shown only when all three hold: the player can edit, no decision has
        // been made, and a template exists in config.
        boolean legacyAvailable = canEdit
                && legacyState == LegacyPersonalityImportState.NOT_DECIDED
                && MindPersonalityCustomizationRules.hasLegacyTemplate(
                        HiveConfig.PERSONALITY.get()
                );

        return new MindPersonalitySnapshot(
                mindId,
                hive.getMindName(mindId),
                MindIdentityManager.shortId(mindId),
                archived,
                active,
                canEdit,
                stage.name(),
                humanoid,
                affection,
                affectionStage,
                store.profile(mindId),
                store.styleTraits(mindId),
                store.advancedScript(mindId),
                store.replyColor(mindId),
                legacyState,
                legacyAvailable,
                store.revision(mindId)
        );
    }

    /**
     * Maps each rules error to the mutation reason of the same name. NONE maps to OK.
     */
    private static MindPersonalityMutationResult.Reason validationReason(
            MindPersonalityCustomizationRules.Error error
    ) {
        return switch (error) {
            case NONE -> MindPersonalityMutationResult.Reason.OK;
            case INVALID_STYLE_TRAIT -> MindPersonalityMutationResult.Reason.INVALID_STYLE_TRAIT;
            case TOO_MANY_STYLE_TRAITS -> MindPersonalityMutationResult.Reason.TOO_MANY_STYLE_TRAITS;
            case DUPLICATE_STYLE_TRAIT -> MindPersonalityMutationResult.Reason.DUPLICATE_STYLE_TRAIT;
            case INVALID_ADVANCED_SCRIPT -> MindPersonalityMutationResult.Reason.INVALID_ADVANCED_SCRIPT;
        };
    }
}
