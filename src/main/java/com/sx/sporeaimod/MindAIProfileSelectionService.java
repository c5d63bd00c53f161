/*
 * Reads and changes which provider profile and request profile a mind's AI routing uses, on behalf
 * of one player. snapshot checks view permission, reads the stored selection and revision from
 * HiveWorldData, resolves the ids against the current routing catalog and lists the selectable
 * options. mutateSelection runs a chain of guards and leaves the final write, with its revision
 * comparison, to HiveWorldData.trySetMindAIRoutingSelection. Both methods treat an incomplete
 * provider profile the same way: it is neither offered nor accepted.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Transaction boundary for a mind's AI routing selection: which provider profile and which request
 * profile it uses. A blank id means inherit the global AI. Changes are optimistic: the caller
 * passes the revision it saw and a change in between is refused as STALE_REVISION.
 */
public final class MindAIProfileSelectionService {
    private MindAIProfileSelectionService() {
    }

    /**
     * The mind's routing as the player sees it; null when the player may not view the mind. Only
     * complete provider profiles are offered as options.
     */
    public static MindAIProfileSnapshot snapshot(ServerPlayer player, UUID mindId) {
        // Returning null before any world lookup gives the caller no data at all for a mind the
        // player may not view.
        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return null;
        }
        ServerLevel overworld = player.m_284548_().m_7654_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        boolean archived = MultiMindWorldData.get(overworld).isArchived(mindId);
        MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
        // A mind with no stored selection reads as two blank ids, so both parts inherit the global
        // AI.
        String providerId = selection == null ? "" : selection.providerProfileId();
        String requestId = selection == null ? "" : selection.requestProfileId();
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();

        // LinkedHashMap keeps the catalog's iteration order for the options; incomplete provider
        // profiles are skipped, while every request profile is listed.
        Map<String, MindAIProviderProfilePublicInfo> providers = new LinkedHashMap<>();
        for (MindAIRoutingProfileCatalog.ProviderProfile profile : catalog.providerProfiles().values()) {
            if (profile.complete()) providers.put(profile.id(), profile.publicInfo());
        }
        Map<String, MindAIRequestProfilePublicInfo> requests = new LinkedHashMap<>();
        for (MindAIRoutingProfileCatalog.RequestProfile profile : catalog.requestProfiles().values()) {
            requests.put(profile.id(), profile.publicInfo());
        }
        // Blank ids skip the lookup; an id no longer in the catalog yields null, which becomes the
        // EMPTY info below while the raw id is still reported.
        MindAIRoutingProfileCatalog.ProviderProfile provider = providerId.isEmpty()
                ? null : catalog.providerProfiles().get(providerId);
        MindAIRoutingProfileCatalog.RequestProfile request = requestId.isEmpty()
                ? null : catalog.requestProfiles().get(requestId);
        // When the config entry itself is null, the mode falls back to HYBRID.
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        // editable needs both a live mind and edit permission, so an archived mind is shown
        // read-only to every viewer.
        return new MindAIProfileSnapshot(
                mindId,
                hive.getMindName(mindId),
                archived,
                !archived && MindAIProfilePermissionService.canEdit(player, mindId),
                mode,
                hive.getMindAIRoutingRevision(mindId),
                providerId,
                requestId,
                provider == null || !provider.complete() ? MindAIProviderProfilePublicInfo.EMPTY : provider.publicInfo(),
                request == null ? MindAIRequestProfilePublicInfo.EMPTY : request.publicInfo(),
                providers,
                requests);
    }

    /**
     * Checks run in a fixed order: request shape, visibility, archive state, edit permission,
     * profile existence, revision. Blank ids store an inheriting selection.
     */
    public static MindAIProfileMutationResult mutateSelection(ServerPlayer player, UUID mindId,
                                                              String providerProfileId, String requestProfileId,
                                                              long expectedRevision) {
        // Normalizing first makes " abc " and "abc" validate and store identically, and turns null
        // into blank, which means inherit.
        String providerId = normalizeProfileId(providerProfileId);
        String requestId = normalizeProfileId(requestProfileId);
        // A negative expected revision is refused outright; blank ids skip the format check
        // because blank is the inherit value.
        if (player == null || mindId == null || expectedRevision < 0L
                || !(providerId.isEmpty() || MindAIRoutingProfileCatalog.validProfileId(providerId))
                || !(requestId.isEmpty() || MindAIRoutingProfileCatalog.validProfileId(requestId))) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.INVALID_REQUEST);
        }
        // A player who may not view the mind gets MIND_NOT_FOUND, not NO_PERMISSION.
        if (!MindAIProfilePermissionService.canView(player, mindId)) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND);
        }
        ServerLevel overworld = player.m_284548_().m_7654_().m_129783_();
        if (MultiMindWorldData.get(overworld).isArchived(mindId)) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.ARCHIVED_MIND);
        }
        if (!MindAIProfilePermissionService.canEdit(player, mindId)) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.NO_PERMISSION);
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        MindAIRoutingProfileCatalog.ProviderProfile provider = catalog.providerProfiles().get(providerId);
        // Same completeness rule as snapshot: an incomplete provider profile counts as not found,
        // so only profiles that could have been offered can be stored.
        if ((!providerId.isEmpty() && (provider == null || !provider.complete()))
                || (!requestId.isEmpty() && !catalog.requestProfiles().containsKey(requestId))) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.PROFILE_NOT_FOUND);
        }
        // The revision comparison happens inside trySetMindAIRoutingSelection; a false return
        // means another change landed first, e.g. the player saw revision 4 but the store has
        // since moved to 5.
        if (!HiveWorldData.get(overworld).trySetMindAIRoutingSelection(
                mindId, new MindAIRoutingSelection(providerId, requestId), expectedRevision)) {
            return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.STALE_REVISION);
        }
        return new MindAIProfileMutationResult(MindAIProfileMutationResult.Reason.OK);
    }

    /** Null becomes "" and the rest is trimmed; no other change, so "默认" stays comparable. */
    public static String normalizeProfileId(String value) {
        // Case is kept, so "Abc" and "abc" remain distinct profile ids.
        return value == null ? "" : value.trim();
    }
}
