/*
 * Defines three payloads for a mind body's primary behavior and registers their handlers. A client
 * sends Request or SetPrimary, the server handles each on its work queue, and it answers the same
 * player with a Snapshot. The client handler stores that Snapshot in CLIENT_SNAPSHOTS, keyed by
 * entity id, where clientSnapshot reads it. Authorization and snapshot contents come from
 * MindPrimaryBehaviorService; this class moves the data and converts behaviors to and from their
 * network ids.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Payloads for requesting, switching and receiving a mind body's primary behavior snapshot. */
public final class MindBehaviorPayloads {
    /**
     * Written by the client handler's queued work and read through clientSnapshot, hence a
     * concurrent map. A newer snapshot for the same entity id replaces the older one.
     */
    private static final Map<Integer, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();
    private MindBehaviorPayloads() { }

    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = MindBehaviorPayloads.type("behavior_request");
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec((r, b) -> b.m_130130_(r.entityId), b -> new Request(b.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetPrimary(int entityId, int behaviorId) implements CustomPacketPayload {
        public static final Type<SetPrimary> TYPE = MindBehaviorPayloads.type("behavior_set_primary");
        public static final StreamCodec<FriendlyByteBuf, SetPrimary> CODEC =
                CustomPacketPayload.codec((r, b) -> {
                    b.m_130130_(r.entityId);
                    b.m_130130_(r.behaviorId);
                }, b -> new SetPrimary(b.m_130242_(), b.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Snapshot(int entityId, UUID bodyUuid, int behaviorId, BlockPos farmAnchor,
                           int farmRadius, String farmState)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = MindBehaviorPayloads.type("behavior_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * A null body UUID is rejected here on both the sending and the decoding side. A null farm
         * state becomes "RESELECT", so write always has a string to send.
         */
        public Snapshot {
            bodyUuid = Objects.requireNonNull(bodyUuid);
            farmState = farmState == null ? "RESELECT" : farmState;
        }

        /**
         * Mirrors write field for field. The boolean flag decides whether an anchor follows, and
         * the farm state is read with the same limit of 24 that it was written with.
         */
        private Snapshot(FriendlyByteBuf buffer) {
            this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                    buffer.readBoolean() ? buffer.m_130135_() : null,
                    buffer.m_130242_(), buffer.m_130136_(24));
        }

        private void write(FriendlyByteBuf buffer) {
            buffer.m_130130_(entityId);
            buffer.m_130077_(bodyUuid);
            buffer.m_130130_(behaviorId);
            buffer.writeBoolean(farmAnchor != null);
            if (farmAnchor != null) buffer.m_130064_(farmAnchor);
            buffer.m_130130_(farmRadius);
            buffer.m_130072_(farmState, 24);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        sendSnapshot(player, request.entityId);
                    }
                }));
        // An unknown behavior id skips the switch, but a snapshot is still sent, so the client
        // receives the state that is actually in effect.
        registrar.playToServer(SetPrimary.TYPE, SetPrimary.CODEC, (request, context) ->
                context.enqueueWork(() -> {
                    if (!(context.player() instanceof ServerPlayer player)) return;
                    MindPrimaryBehavior.fromNetworkId(request.behaviorId)
                            .ifPresent(behavior -> MindPrimaryBehaviorService.switchAuthorized(
                                    player, request.entityId, behavior));
                    sendSnapshot(player, request.entityId);
                }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) ->
                context.enqueueWork(() -> CLIENT_SNAPSHOTS.put(snapshot.entityId, snapshot)));
    }

    public static Snapshot clientSnapshot(int entityId) { return CLIENT_SNAPSHOTS.get(entityId); }

    /**
     * Sends nothing when the service returns null, so such a request gets no reply at all.
     */
    private static void sendSnapshot(ServerPlayer player, int entityId) {
        var snapshot = MindPrimaryBehaviorService.snapshotAuthorized(player, entityId);
        if (snapshot == null) return;
        PacketDistributor.sendToPlayer(player, new Snapshot(
                snapshot.entityId(), snapshot.bodyUuid(), snapshot.behavior().networkId(),
                snapshot.farmAnchor(), snapshot.farmRadius(), snapshot.farmState()));
    }

    /**
     * Each payload type id uses the "spore_ai" namespace with the given name as its path.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String name) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", name));
    }
}
