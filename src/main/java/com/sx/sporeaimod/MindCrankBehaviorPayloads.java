/*
 * Defines the four network messages for a body's crank behavior and registers their handlers. The
 * client sends Request, Start or Stop with an entity id, and Start also carries the chosen primary
 * position and direction. On the server each handler runs as queued work, asks
 * MindCrankBehaviorService for a Preview and answers the same player with a Snapshot built from
 * it. Snapshot travels the other way and is handed to the client handler. Each payload's codec
 * reads fields in exactly the order it writes them, so both sides of a codec must be changed
 * together.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.kinetics.MindCrankBehaviorService;
import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class MindCrankBehaviorPayloads {
    private MindCrankBehaviorPayloads() {}

    /**
     * Carries only the entity id; the server replies with the current crank snapshot for that
     * entity.
     */
    public record Request(int entityId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_request");
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.m_130130_(value.entityId()),
                buf -> new Request(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The buffer constructor and write must list entityId, primaryPos and backwards in the same
     * order, because the codec pairs them directly.
     */
    public record Start(int entityId, BlockPos primaryPos, boolean backwards) implements CustomPacketPayload {
        public static final Type<Start> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_start");
        public static final StreamCodec<FriendlyByteBuf, Start> CODEC = CustomPacketPayload.codec(Start::write, Start::new);

        private Start(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130135_(), buf.readBoolean());
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130064_(primaryPos);
            buf.writeBoolean(backwards);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Stop(int entityId) implements CustomPacketPayload {
        public static final Type<Stop> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_stop");
        public static final StreamCodec<FriendlyByteBuf, Stop> CODEC = CustomPacketPayload.codec(
                (value, buf) -> buf.m_130130_(value.entityId()),
                buf -> new Stop(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Server-to-client view of a body's crank setup; the compact constructor normalises it both
     * when the server builds one and when the client decodes one.
     */
    public record Snapshot(
            int entityId,
            UUID bodyUuid,
            String mindName,
            BlockPos primaryPos,
            BlockPos operatingPos,
            List<BlockPos> members,
            int configuredMaximum,
            double requiredCapacitySU,
            double currentCapacitySU,
            String state,
            boolean backwards) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = MindCrankBehaviorPayloads.type("crank_behavior_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * A null mindName becomes an empty string and a null state becomes INVALID_TARGET, so
         * write never meets them; members is copied and capped at six, the same bound readMembers
         * applies.
         */
        public Snapshot {
            mindName = mindName == null ? "" : mindName;
            members = members == null ? List.of() : List.copyOf(members);
            if (members.size() > 6) {
                throw new IllegalArgumentException("Crank behavior member count exceeds six");
            }
            state = state == null ? "INVALID_TARGET" : state;
        }

        /**
         * The string limits, 64 for mindName and 32 for state, match the ones write passes, and
         * the two positions go through the presence-flag helpers.
         */
        private Snapshot(FriendlyByteBuf buf) {
            this(
                    buf.m_130242_(),
                    buf.m_130259_(),
                    buf.m_130136_(64),
                    readNullablePos(buf),
                    readNullablePos(buf),
                    readMembers(buf),
                    buf.m_130242_(),
                    buf.readDouble(),
                    buf.readDouble(),
                    buf.m_130136_(32),
                    buf.readBoolean());
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130130_(entityId);
            buf.m_130077_(bodyUuid);
            buf.m_130072_(mindName, 64);
            writeNullablePos(buf, primaryPos);
            writeNullablePos(buf, operatingPos);
            // The member count goes ahead of the positions so readMembers knows how many to read;
            // the constructor has already ensured it is at most six.
            buf.m_130130_(members.size());
            members.forEach(buf::m_130064_);
            buf.m_130130_(configuredMaximum);
            buf.writeDouble(requiredCapacitySU);
            buf.writeDouble(currentCapacitySU);
            buf.m_130072_(state, 32);
            buf.writeBoolean(backwards);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Each of the three client-to-server handlers defers its work with enqueueWork and acts only
     * when the sender is a ServerPlayer; every such request, Start and Stop included, is answered
     * with a fresh Snapshot so the screen sees the outcome.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.snapshot(player, request.entityId()));
            }
        }));
        registrar.playToServer(Start.TYPE, Start.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.start(
                        player, request.entityId(), request.primaryPos(), request.backwards()));
            }
        }));
        registrar.playToServer(Stop.TYPE, Stop.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                send(player, MindCrankBehaviorService.stop(player, request.entityId()));
            }
        }));
        // Incoming snapshots are likewise deferred through enqueueWork before being passed to
        // ClientPayloadHandlers.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (snapshot, context) -> context.enqueueWork(() -> ClientPayloadHandlers.crankBehavior(snapshot)));
    }

    /**
     * Copies the Preview field by field into a Snapshot; a preview with more than six members
     * makes the Snapshot constructor throw, so nothing is sent in that case.
     */
    private static void send(ServerPlayer player, MindCrankBehaviorService.Preview preview) {
        PacketDistributor.sendToPlayer(player, new Snapshot(
                preview.entityId(),
                preview.bodyUuid(),
                preview.mindName(),
                preview.primaryPos(),
                preview.operatingPos(),
                preview.members(),
                preview.configuredMaximum(),
                preview.requiredCapacitySU(),
                preview.currentCapacitySU(),
                preview.state(),
                preview.backwards()));
    }

    private static List<BlockPos> readMembers(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        // Reject counts outside the same bound the Snapshot constructor enforces
        if (count < 0 || count > 6) {
            throw new IllegalArgumentException("Invalid crank member count: " + count);
        }
        // Filled as a mutable list and then returned as an unmodifiable copy, like the list the
        // constructor keeps.
        List<BlockPos> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            members.add(buf.m_130135_());
        }
        return List.copyOf(members);
    }

    /**
     * A position is preceded by a boolean presence flag; false means null and no position bytes
     * follow, mirroring writeNullablePos.
     */
    private static BlockPos readNullablePos(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130135_() : null;
    }

    private static void writeNullablePos(FriendlyByteBuf buf, BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.m_130064_(pos);
        }
    }

    /**
     * All payload types share the spore_ai namespace and differ only by path, so each path string
     * passed here must be unique among them.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", path));
    }
}
