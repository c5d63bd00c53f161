/*
 * Applies server-sent payloads on the client. Each static method takes one decoded payload or
 * snapshot and passes its fields to a client-side state holder or screen, mostly by direct
 * delegation. syncStats copies every stat into SporeaiClient.ClientData, and it notifies the
 * server about the previous mind when the UI is shown and the active mind changed. inventory
 * updates the open MindGirlMenu only when the snapshot names the entity that menu holds. The
 * methods keep no state of their own.
 */
package com.sx.sporeaimod.network;

import com.sx.sporeaimod.MindAIProfilePayloads;
import com.sx.sporeaimod.MindAIProviderProfileClientState;
import com.sx.sporeaimod.MindAIProviderProfilePayloads;
import com.sx.sporeaimod.MindCrankBehaviorClientState;
import com.sx.sporeaimod.MindCrankBehaviorPayloads;
import com.sx.sporeaimod.MindDriveBindingPayloads;
import com.sx.sporeaimod.MindDriveBindingScreen;
import com.sx.sporeaimod.MindGirlMenu;
import com.sx.sporeaimod.MindHumanizationPayloads;
import com.sx.sporeaimod.MindHumanizationScreen;
import com.sx.sporeaimod.MindPersonalityPayloads;
import com.sx.sporeaimod.SporeRideManager;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.SporeaiClient;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;

import net.minecraft.client.Minecraft;

public final class ClientPayloadHandlers {
    private ClientPayloadHandlers() {}

    public static void syncStats(Sporeai.SyncStatsPayload payload) {
        // Captured before the fields are overwritten, because the comparison below needs the mind
        // that was active before this payload arrived.
        String previousMindId = SporeaiClient.ClientData.mindUuid;

        SporeaiClient.ClientData.affection = payload.affection();
        SporeaiClient.ClientData.hivePoints = payload.hivePoints();
        SporeaiClient.ClientData.playerPoints = payload.playerPoints();
        SporeaiClient.ClientData.mindName = payload.mindName();
        SporeaiClient.ClientData.shortId = payload.shortId();
        SporeaiClient.ClientData.mindUuid = payload.mindUuid();
        SporeaiClient.ClientData.mindCount = payload.mindCount();
        SporeaiClient.ClientData.detailedIdentity = payload.detailedIdentity();
        SporeaiClient.ClientData.humanForm = payload.humanForm();
        SporeaiClient.ClientData.targetPos = payload.targetPos();

        // Sends only when the UI flag is on and the payload names a different mind, so a repeated
        // sync of the same mind sends nothing. For example, switching from mind A to mind B sends
        // ToggleGlowPayload(true, A).
        if (SporeaiClient.showUI && !previousMindId.equals(payload.mindUuid())) {
            PacketDistributor.sendToServer(new Sporeai.ToggleGlowPayload(true, previousMindId));
        }
    }

    /**
     * Forwards the entries, the active mind id, the player points and the server game time in a
     * single applyMindList call.
     */
    public static void syncMindList(Sporeai.SyncMindListPayload payload) {
        SporeaiClient.ClientData.applyMindList(payload.entries(), payload.activeMindUuid(), payload.playerPoints(),
            payload.serverGameTime());
    }

    public static void syncAIProfile(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
        SporeaiClient.ClientData.applyMindAIProfile(payload);
    }

    public static void aiProfileResult(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
        SporeaiClient.ClientData.applyMindAIProfileResult(payload);
    }

    public static void syncPersonality(MindPersonalityPayloads.SyncMindPersonalityPayload payload) {
        SporeaiClient.ClientData.applyMindPersonality(payload);
    }

    public static void personalityResult(MindPersonalityPayloads.MindPersonalityResultPayload payload) {
        SporeaiClient.ClientData.applyMindPersonalityResult(payload);
    }

    public static void triggerAnimation() {
        SporeaiClient.playHiveTotemAnimation();
    }

    public static void syncMount(Sporeai.SyncMountPayload payload) {
        SporeRideManager.handleClientMountSync(payload.vehicleId(), payload.riderId(), payload.mounted());
    }

    public static void syncProviderProfiles(MindAIProviderProfilePayloads.SyncProviderProfilesPayload payload) {
        MindAIProviderProfileClientState.apply(payload);
    }

    public static void providerProfileResult(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload payload) {
        MindAIProviderProfileClientState.applyResult(payload);
    }

    public static void humanization(MindHumanizationPayloads.Snapshot snapshot) {
        MindHumanizationScreen.receive(snapshot);
    }

    public static void driveBinding(MindDriveBindingPayloads.Snapshot snapshot) {
        MindDriveBindingScreen.receive(snapshot);
    }

    public static void crankBehavior(MindCrankBehaviorPayloads.Snapshot snapshot) {
        MindCrankBehaviorClientState.receive(snapshot);
    }

    public static void inventory(MindGirlInventoryPayloads.Snapshot snapshot) {
        // Accepts the snapshot only when a local player exists and its f_36096_ menu is a
        // MindGirlMenu with a non-null entity. That entity's m_19879_ value must equal
        // snapshot.entityId() and its m_20148_ value must equal snapshot.bodyUuid(). Otherwise the
        // snapshot is dropped silently, for example when the menu was closed or shows a different
        // entity by the time the snapshot arrives.
        if (Minecraft.m_91087_().f_91074_ != null
            && Minecraft.m_91087_().f_91074_.f_36096_ instanceof MindGirlMenu menu
            && menu.getEntity() != null
            && menu.getEntity().m_19879_() == snapshot.entityId()
            && menu.getEntity().m_20148_().equals(snapshot.bodyUuid())) {
            // The page number, unlocked pages and configured maximum are applied exactly as the
            // snapshot gives them.
            menu.setAuthoritativePage(snapshot.currentPage(), snapshot.unlockedPages(), snapshot.configuredMaximumPages());
        }
    }
}
