/*
 * Holds the server-side rules for switching pages and upgrading the paged menu. A request is acted
 * on only when all of these hold: the player's open MindGirlMenu matches the request, the live
 * HumanoidMindEntity has that body UUID, the 8.0F and m_6875_ checks pass, and the player is the
 * favored player for the entity's mind with that mind active and a protective bond. handleUpgrade
 * repeats these checks inline and then adds item, stale and maximum checks. The page count lives
 * in HiveWorldData, keyed by mind id. Each reply comes from snapshot or fallback, and snapshot
 * also pushes the stored count into the menu.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindGirlMenu;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.Sporeai;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindGirlInventoryUpgradeService {
    private MindGirlInventoryUpgradeService() {
    }

    public static MindGirlInventoryPayloads.Snapshot handlePage(final ServerPlayer player, final MindGirlInventoryPayloads.PageRequest request) {
        Validation validation = validate(player, request.containerId(), request.entityId(), request.bodyUuid());
        // On error, fallback can report real state only if validate found both the menu and the
        // entity.
        if (validation.error != null) return fallback(request.entityId(), request.bodyUuid(), validation, validation.error);
        MindGirlMenu menu = validation.menu;
        HumanoidMindEntity girl = validation.entity;
        int unlocked = storedPages(player, girl);
        int maximum = MindGirlInventoryCapacity.configuredMaximumPages();
        // The page is clamped to 0..unlocked-1, so with 3 unlocked a request for 5 becomes 2. With
        // 0 unlocked, min gives -1 and max lifts it back to 0.
        int page = Math.max(0, Math.min(unlocked - 1, request.requestedPage()));
        menu.setAuthoritativePage(page, unlocked, maximum);
        menu.m_38946_();
        // snapshot reads the stored count again and reapplies it to the menu, so the reply matches
        // what the menu now holds.
        return snapshot(menu, girl, true, "page");
    }

    public static MindGirlInventoryPayloads.Snapshot handleUpgrade(final ServerPlayer player, final MindGirlInventoryPayloads.UpgradeRequest request) {
        // The failure returns use fallback with the same keys as validate. The item, stale and
        // maximum failures later on return full snapshots instead.
        if (!(player.f_36096_ instanceof MindGirlMenu menu)) return fallback(request.entityId(), request.bodyUuid(), null, "invalid_menu");
        if (!menu.matches(request.containerId(), request.entityId(), request.bodyUuid())) {
            return fallback(request.entityId(), request.bodyUuid(), new Validation(menu, null, null), "invalid_menu");
        }
        Entity liveEntity = player.m_9236_().m_6815_(request.entityId());
        if (!(liveEntity instanceof HumanoidMindEntity girl) || !girl.m_20148_().equals(request.bodyUuid()) || !girl.m_6084_()) {
            return fallback(request.entityId(), request.bodyUuid(), new Validation(menu, null, null), "invalid_target");
        }
        if (!(girl.m_20270_(player) < 8.0F) || !menu.m_6875_(player)) {
            return fallback(request.entityId(), request.bodyUuid(), new Validation(menu, girl, null), "too_far");
        }
        UUID mind = MindIdentityManager.peekMindId(girl);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.m_284548_(), mind);
        if (mind == null
                || favored == null
                || !favored.m_20148_().equals(player.m_20148_())
                || !mind.equals(MindIdentityManager.resolveActiveMind(player))
                || !HivemindAIController.hasProtectiveBond(player, mind)) {
            return fallback(request.entityId(), request.bodyUuid(), new Validation(menu, girl, null), "unauthorized");
        }
        // The upgrade is refused unless the stack from m_142621_ is the MIND_STORAGE_MODULE item.
        if (!menu.m_142621_().m_150930_(Sporeai.MIND_STORAGE_MODULE.get())) {
            return snapshot(menu, girl, false, "wrong_item");
        }
        HiveWorldData world = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        int currentPages = world.getMindGirlInventoryPages(mind);
        int configuredMaximum = MindGirlInventoryCapacity.configuredMaximumPages();
        // This is an optimistic check: a client that still shows 2 pages while 3 are stored gets
        // "stale" and nothing changes.
        if (request.expectedPages() != currentPages) {
            return snapshot(menu, girl, false, "stale");
        }
        if (!MindGirlInventoryCapacity.canUpgrade(currentPages, configuredMaximum)) {
            return snapshot(menu, girl, false, "maximum");
        }
        // The world update is retried against currentPages as the expected value; if it refuses,
        // the reply is also "stale".
        if (!world.tryUpgradeMindGirlInventory(mind, currentPages, configuredMaximum)) {
            return snapshot(menu, girl, false, "stale");
        }
        // The item is used up only after the world update has succeeded, so a failed upgrade never
        // takes the module.
        if (!player.m_150110_().f_35937_) {
            menu.m_142621_().m_41774_(1);
        }
        girl.getMindInventory().retryPendingRecovery();
        // Sets the menu to currentPages + 1 right away; snapshot then reads the stored count from
        // the world again and reapplies it.
        menu.setAuthoritativePage(menu.currentPage(), currentPages + 1, configuredMaximum);
        menu.m_38946_();
        return snapshot(menu, girl, true, "success");
    }

    private static Validation validate(final ServerPlayer player, final int windowId, final int entityId, final UUID bodyUuid) {
        // The first check that fails decides the error; a null error means every check passed.
        if (!(player.f_36096_ instanceof MindGirlMenu menu)) return new Validation(null, null, "invalid_menu");
        // A menu that does not match is returned as null, so fallback sends the default snapshot
        // instead of this menu's state.
        if (!menu.matches(windowId, entityId, bodyUuid)) return new Validation(null, null, "invalid_menu");
        Entity liveEntity = player.m_9236_().m_6815_(entityId);
        if (!(liveEntity instanceof HumanoidMindEntity girl) || !girl.m_20148_().equals(bodyUuid) || !girl.m_6084_()) {
            return new Validation(menu, null, "invalid_target");
        }
        if (!(girl.m_20270_(player) < 8.0F) || !menu.m_6875_(player)) return new Validation(menu, girl, "too_far");
        UUID mind = MindIdentityManager.peekMindId(girl);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.m_284548_(), mind);
        if (mind == null
                || favored == null
                || !favored.m_20148_().equals(player.m_20148_())
                || !mind.equals(MindIdentityManager.resolveActiveMind(player))
                || !HivemindAIController.hasProtectiveBond(player, mind)) {
            return new Validation(menu, girl, "unauthorized");
        }
        return new Validation(menu, girl, null);
    }

    private static int storedPages(final ServerPlayer player, final HumanoidMindEntity girl) {
        UUID mind = MindIdentityManager.peekMindId(girl);
        // An entity with no mind id counts as 1 page, the same default that snapshot uses.
        if (mind == null) return 1;
        return HiveWorldData.get(player.m_284548_().m_7654_().m_129783_()).getMindGirlInventoryPages(mind);
    }

    private static MindGirlInventoryPayloads.Snapshot fallback(final int entityId, final UUID bodyUuid, final Validation validation, final String result) {
        // Real state is reported only when both menu and entity are known. Otherwise the default
        // is page 0, 1 unlocked, the configured maximum, and success false.
        if (validation != null && validation.menu != null && validation.entity != null) {
            return snapshot(validation.menu, validation.entity, false, result);
        }
        return new MindGirlInventoryPayloads.Snapshot(entityId, bodyUuid, 0, 1, MindGirlInventoryCapacity.configuredMaximumPages(), false, result);
    }

    private static MindGirlInventoryPayloads.Snapshot snapshot(final MindGirlMenu menu, final HumanoidMindEntity girl, final boolean success, final String result) {
        UUID mind = MindIdentityManager.peekMindId(girl);
        // The count is read through the entity's own level; storedPages reads it through the
        // player's.
        int unlocked = mind == null ? 1 : HiveWorldData.get(girl.m_9236_().m_7654_().m_129783_()).getMindGirlInventoryPages(mind);
        int maximum = MindGirlInventoryCapacity.configuredMaximumPages();
        // This also updates the menu, so every reply built here resyncs the menu's page bounds.
        menu.setAuthoritativePage(menu.currentPage(), unlocked, maximum);
        return new MindGirlInventoryPayloads.Snapshot(girl.m_19879_(), girl.m_20148_(), menu.currentPage(), unlocked, maximum, success, result);
    }

    /**
     * A null error means validation passed; a non-null menu or entity tells fallback how much real
     * state it can report.
     */
    private record Validation(MindGirlMenu menu, HumanoidMindEntity entity, String error) {
    }
}
