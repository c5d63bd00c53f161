/*
 * Serves the admin screen for AI provider profiles, passing requests between client and server.
 * registerPayloads binds the five payload types to handlers, and each handler defers its work
 * through context.enqueueWork. The client asks for the list, creates or updates a profile, or
 * deletes one. Each server handler first checks
 * MindAIProfilePermissionService.canManagePermissions, then calls
 * MindAIProviderProfileMutationService. The player always gets a mutation result, and a fresh list
 * after any change that succeeds. Nothing is kept in fields; profile state lives in the mutation
 * service and the hive world data.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationResult;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProviderProfileNetworking {
    private MindAIProviderProfileNetworking() {
    }

    /**
     * Both client-bound types hand their payload to ClientPayloadHandlers. All three server-bound
     * handlers act only when context.player() is a ServerPlayer and otherwise drop the request
     * without a reply.
     */
    public static void registerPayloads(PayloadRegistrar registrar) {
        registrar.playToClient(MindAIProviderProfilePayloads.SyncProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.SyncProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloadHandlers.syncProviderProfiles(payload)));
        registrar.playToClient(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.TYPE,
                MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPayloadHandlers.providerProfileResult(payload)));
        registrar.playToServer(MindAIProviderProfilePayloads.RequestProviderProfilesPayload.TYPE,
                MindAIProviderProfilePayloads.RequestProviderProfilesPayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // A list request runs no permission check here, because sendProfileList
                    // decides for itself what a player without rights may see.
                    if (context.player() instanceof ServerPlayer player) {
                        sendProfileList(player);
                    }
                }));
        registrar.playToServer(MindAIProviderProfilePayloads.UpsertProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.UpsertProviderProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        // The check runs before the draft is built, so a player without the right
                        // never reaches the service, and gets a NO_PERMISSION result carrying the
                        // requested profile id.
                        if (!MindAIProfilePermissionService.canManagePermissions(player)) {
                            sendMutation(player, new MindAIProviderProfileMutationResult(
                                    MindAIProviderProfileMutationResult.Reason.NO_PERMISSION,
                                    payload.profileId(), "只有服务器管理员可以创建或修改独立 AI 的凭据配置。"));
                            return;
                        }
                        var draft = new MindAIProviderProfileDraft(
                                payload.profileId(),
                                payload.displayName(),
                                payload.publicModelName(),
                                payload.providerPreset(),
                                payload.apiUrl(),
                                payload.replacementApiKey(),
                                payload.model());
                        // The result is sent whether or not it succeeded. The list is only re-sent
                        // on success, so a rejected edit leaves the client's current list alone.
                        var result = MindAIProviderProfileMutationService.upsert(draft);
                        sendMutation(player, result);
                        if (result.success()) {
                            sendProfileList(player);
                        }
                    }
                }));
        registrar.playToServer(MindAIProviderProfilePayloads.DeleteProviderProfilePayload.TYPE,
                MindAIProviderProfilePayloads.DeleteProviderProfilePayload.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        if (!MindAIProfilePermissionService.canManagePermissions(player)) {
                            sendMutation(player, new MindAIProviderProfileMutationResult(
                                    MindAIProviderProfileMutationResult.Reason.NO_PERMISSION,
                                    payload.profileId(), "只有服务器管理员可以删除独立 AI 配置。"));
                            return;
                        }
                        // The set of referenced profile ids is rebuilt from hive data on every
                        // delete request and handed to the service with the target id. The
                        // service's result decides whether a fresh list follows.
                        var result = MindAIProviderProfileMutationService.delete(
                                payload.profileId(), referencedProviderProfiles(player));
                        sendMutation(player, result);
                        if (result.success()) {
                            sendProfileList(player);
                        }
                    }
                }));
    }

    private static void sendProfileList(ServerPlayer player) {
        // A non-manager gets canManage=false, an empty profile list and an explanatory message, so
        // the client can show why nothing is listed.
        boolean canManage = MindAIProfilePermissionService.canManagePermissions(player);
        if (!canManage) {
            PacketDistributor.sendToPlayer(player,
                    new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                            false, "只有服务器管理员可以管理 API 地址、API Key 与模型。", List.of()));
            return;
        }

        List<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = new ArrayList<>();
        // Profiles are sorted case-insensitively by display name, falling back to profile id when
        // the name is blank. For example, names "beta", "" (id "Alpha") and "Gamma" give the sort
        // keys beta, Alpha and Gamma, so the order is Alpha, beta, Gamma.
        MindAIProviderProfileMutationService.listSafe().values().stream()
                .sorted(Comparator.comparing(profile -> profile.displayName().isBlank()
                        ? profile.profileId() : profile.displayName(), String.CASE_INSENSITIVE_ORDER))
                .map(MindAIProviderProfilePayloads.AdminProviderProfile::new)
                .forEach(profiles::add);
        PacketDistributor.sendToPlayer(player,
                new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(
                        true,
                        profiles.isEmpty() ? "服务器尚未创建独立 AI 配置。" : "可创建或编辑服务器独立 AI 配置。",
                        profiles));
    }

    /**
     * Collects the provider profile ids chosen by every known mind's routing selection. Null
     * selections and blank ids are skipped, and the HashSet stores an id once even when several
     * minds point at the same profile.
     */
    private static Set<String> referencedProviderProfiles(ServerPlayer player) {
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        Set<String> ids = new HashSet<>();
        for (UUID mindId : hive.getKnownMindIds()) {
            MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mindId);
            if (selection != null && !selection.providerProfileId().isBlank()) {
                ids.add(selection.providerProfileId());
            }
        }
        return ids;
    }

    /**
     * The reason enum travels as its name() string, which the result payload writes under the
     * MAX_ID limit.
     */
    private static void sendMutation(ServerPlayer player, MindAIProviderProfileMutationResult result) {
        PacketDistributor.sendToPlayer(player,
                new MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload(
                        result.success(), result.reason().name(), result.message()));
    }
}
