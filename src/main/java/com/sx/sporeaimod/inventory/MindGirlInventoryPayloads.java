/*
 * Defines the three network payloads for the paged menu and registers their handlers. Clients send
 * a PageRequest or UpgradeRequest; the server runs MindGirlInventoryUpgradeService inside
 * context.enqueueWork and answers with a Snapshot. A failed upgrade is answered only to the
 * requester. A successful one is pushed to every player whose open MindGirlMenu matches the same
 * entity and body. On the client, applyClient caches each Snapshot by body UUID before handing it
 * to ClientPayloadHandlers.inventory, so clientSnapshot can return the latest state later. Each
 * record clamps its fields in its compact constructor, so built and decoded values share the same
 * ranges.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.MindGirlMenu;
import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MindGirlInventoryPayloads {
    /**
     * Written only by applyClient, which replaces any earlier snapshot for the same body UUID, so
     * each body keeps at most one entry.
     */
    private static final Map<UUID, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();

    private MindGirlInventoryPayloads() {
    }

    public static void register(final PayloadRegistrar registrar) {
        registrar.playToServer(PageRequest.TYPE, PageRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer gets no reply at all, not even a failure
            // snapshot.
            if (!(context.player() instanceof ServerPlayer player)) return;
            Snapshot snapshot = MindGirlInventoryUpgradeService.handlePage(player, request);
            PacketDistributor.sendToPlayer(player, snapshot);
        }));
        registrar.playToServer(UpgradeRequest.TYPE, UpgradeRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Snapshot snapshot = MindGirlInventoryUpgradeService.handleUpgrade(player, request);
            // Only a successful upgrade changes state other viewers care about; every failure,
            // such as stale or wrong_item, goes back to the requester alone.
            if (snapshot.success()) {
                broadcastUpgrade(player, snapshot);
            } else {
                PacketDistributor.sendToPlayer(player, snapshot);
            }
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> applyClient(snapshot)));
    }

    private static void broadcastUpgrade(final ServerPlayer requester, final Snapshot snapshot) {
        // Each online player is checked against the snapshot's entity id and body UUID. The viewer
        // menu's own f_38840_ is passed in place of the requester's container id.
        for (ServerPlayer viewer : requester.f_8924_.m_6846_().m_11314_()) {
            if (!(viewer.f_36096_ instanceof MindGirlMenu menu)
                    || !menu.matches(menu.f_38840_, snapshot.entityId(), snapshot.bodyUuid())) continue;
            // Each viewer keeps the page it is on, and only the unlocked and maximum counts
            // change.
            menu.setAuthoritativePage(menu.currentPage(), snapshot.unlockedPages(), snapshot.configuredMaximumPages());
            // Resync every viewer of the same body with the new page count.
            menu.m_38946_();
            // Builds a snapshot for each viewer. Only the requester gets success true and the real
            // resultKey. Others get false with "refresh", and currentPage is each viewer's own
            // menu page, so one viewer on page 3 and another on page 0 each see their own page.
            Snapshot perViewer = new Snapshot(
                    snapshot.entityId(),
                    snapshot.bodyUuid(),
                    menu.currentPage(),
                    snapshot.unlockedPages(),
                    snapshot.configuredMaximumPages(),
                    viewer == requester,
                    viewer == requester ? snapshot.resultKey() : "refresh");
            PacketDistributor.sendToPlayer(viewer, perViewer);
        }
    }

    private static void applyClient(final Snapshot snapshot) {
        // The cache is updated before the client handler runs, so the handler can already read
        // this snapshot through clientSnapshot.
        CLIENT_SNAPSHOTS.put(snapshot.bodyUuid(), snapshot);
        ClientPayloadHandlers.inventory(snapshot);
    }

    /**
     * Returns null when no snapshot has arrived for the body. A null bodyUuid throws, because
     * ConcurrentHashMap rejects null keys.
     */
    public static Snapshot clientSnapshot(final UUID bodyUuid) {
        return CLIENT_SNAPSHOTS.get(bodyUuid);
    }

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(final String path) {
        // All three payload ids share the "spore_ai" namespace and differ only by path.
        return new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", path));
    }

    public record PageRequest(int containerId, int entityId, UUID bodyUuid, int requestedPage) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<PageRequest> TYPE = MindGirlInventoryPayloads.type("mind_girl_inventory_page");
        public static final StreamCodec<FriendlyByteBuf, PageRequest> CODEC = CustomPacketPayload.codec(PageRequest::write, PageRequest::new);

        public PageRequest {
            Objects.requireNonNull(bodyUuid);
            // The page is clamped to 0..5, so 9 becomes 5 and -2 becomes 0. This keeps it inside
            // the single byte that write emits and the constructor reads back unsigned.
            requestedPage = Math.max(0, Math.min(5, requestedPage));
        }

        private PageRequest(final FriendlyByteBuf buf) {
            // The reads must follow the exact order of write: container id, entity id, UUID, page
            // byte.
            this(buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.readUnsignedByte());
        }

        private void write(final FriendlyByteBuf buf) {
            buf.m_130130_(containerId);
            buf.m_130130_(entityId);
            buf.m_130077_(bodyUuid);
            buf.writeByte(requestedPage);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record UpgradeRequest(int containerId, int entityId, UUID bodyUuid, int expectedPages) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UpgradeRequest> TYPE = MindGirlInventoryPayloads.type("mind_girl_inventory_upgrade");
        public static final StreamCodec<FriendlyByteBuf, UpgradeRequest> CODEC = CustomPacketPayload.codec(UpgradeRequest::write, UpgradeRequest::new);

        public UpgradeRequest {
            Objects.requireNonNull(bodyUuid);
            // The value is clamped to 0..7. handleUpgrade compares it with the stored page count,
            // so an out-of-range client value can only produce a mismatch, never a bad write.
            expectedPages = Math.max(0, Math.min(7, expectedPages));
        }

        private UpgradeRequest(final FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130242_(), buf.m_130259_(), buf.readUnsignedByte());
        }

        private void write(final FriendlyByteBuf buf) {
            buf.m_130130_(containerId);
            buf.m_130130_(entityId);
            buf.m_130077_(bodyUuid);
            buf.writeByte(expectedPages);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(
            int entityId,
            UUID bodyUuid,
            int currentPage,
            int unlockedPages,
            int configuredMaximumPages,
            boolean success,
            String resultKey
    ) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = MindGirlInventoryPayloads.type("mind_girl_inventory_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        public Snapshot {
            // The constructor normalizes every Snapshot, whether it is built on the server or
            // decoded on the client.
            Objects.requireNonNull(bodyUuid);
            currentPage = Math.max(0, Math.min(5, currentPage));
            // The unlocked and maximum counts go through MindGirlInventoryCapacity, so both are
            // normalized the same way on each side of the wire.
            unlockedPages = MindGirlInventoryCapacity.storedPages(unlockedPages);
            configuredMaximumPages = MindGirlInventoryCapacity.configuredPages(configuredMaximumPages);
            // A null key becomes "invalid_menu", so write never has to encode a null string.
            resultKey = resultKey == null ? "invalid_menu" : resultKey;
        }

        private Snapshot(final FriendlyByteBuf buf) {
            // The field order mirrors write, and the 32 limit on the result key matches the one
            // used when writing.
            this(buf.m_130242_(), buf.m_130259_(), buf.readUnsignedByte(), buf.readUnsignedByte(),
                    buf.readUnsignedByte(), buf.readBoolean(), buf.m_130136_(32));
        }

        private void write(final FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130077_(bodyUuid);
            buf.writeByte(currentPage);
            buf.writeByte(unlockedPages);
            buf.writeByte(configuredMaximumPages);
            buf.writeBoolean(success);
            buf.m_130072_(resultKey, 32);
        }

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
