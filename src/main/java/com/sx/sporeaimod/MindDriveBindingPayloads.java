/*
 * Network payloads for the mind drive binding screen: four client-to-server requests, each naming
 * a drive by block position, and one server-to-client Snapshot. register wires each request to a
 * MindDriveBindingService action run through enqueueWork. It then replies with a fresh Snapshot
 * whose openScreen flag is false, so an open screen updates in place. openFor is the path that
 * sends openScreen true. Every read constructor must consume fields in the exact order its write
 * method emits them.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.kinetics.MindDriveBindingService;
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

public final class MindDriveBindingPayloads {
    private MindDriveBindingPayloads() {
    }

    /**
     * Wire form is a UUID followed by a name of at most 64 characters; a null name is sent as an
     * empty string, so the client never reads null.
     */
    public record Candidate(UUID mindId, String displayName) {
        private Candidate(FriendlyByteBuf buf) {
            this(buf.m_130259_(), buf.m_130136_(64));
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130077_(this.mindId);
            buf.m_130072_(this.displayName == null ? "" : this.displayName, 64);
        }
    }

    /**
     * Encoded as the drive position, then the mind UUID; the buffer constructor reads them back in
     * that order.
     */
    public record BindRequest(BlockPos drivePos, UUID mindId) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BindRequest> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "mind_drive_bind"));
        public static final StreamCodec<FriendlyByteBuf, BindRequest> CODEC = CustomPacketPayload.codec(BindRequest::write, BindRequest::new);

        public BindRequest(FriendlyByteBuf buf) {
            this(buf.m_130135_(), buf.m_130259_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130064_(this.drivePos);
            buf.m_130077_(this.mindId);
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Unbind, refresh and toggle requests carry only the drive position, so their codecs are
     * inline lambdas for that one field.
     */
    public record UnbindRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<UnbindRequest> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "mind_drive_unbind"));
        public static final StreamCodec<FriendlyByteBuf, UnbindRequest> CODEC = CustomPacketPayload.codec((value, buf) -> buf.m_130064_(value.drivePos), buf -> new UnbindRequest(buf.m_130135_()));

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RefreshRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RefreshRequest> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "mind_drive_refresh"));
        public static final StreamCodec<FriendlyByteBuf, RefreshRequest> CODEC = CustomPacketPayload.codec((value, buf) -> buf.m_130064_(value.drivePos), buf -> new RefreshRequest(buf.m_130135_()));

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ToggleDirectionRequest(BlockPos drivePos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ToggleDirectionRequest> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "mind_drive_toggle_direction"));
        public static final StreamCodec<FriendlyByteBuf, ToggleDirectionRequest> CODEC = CustomPacketPayload.codec((value, buf) -> buf.m_130064_(value.drivePos), buf -> new ToggleDirectionRequest(buf.m_130135_()));

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Complete state the screen needs; openScreen tells the client whether to open a new screen or
     * only update one already showing this drive.
     */
    public record Snapshot(BlockPos drivePos, UUID boundMindId, boolean reversed, List<Candidate> candidates, String result, boolean openScreen) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Snapshot> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "mind_drive_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * Normalizes input so write can rely on neither field being null: the candidate list
         * becomes an immutable copy (null gives an empty list) and a null result becomes
         * INVALID_REQUEST's name.
         */
        public Snapshot {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
            result = result == null ? MindDriveBindingService.Result.INVALID_REQUEST.name() : result;
        }

        /**
         * Reads position, nullable bound mind, reversed flag, candidate list, result of at most 32
         * characters, then openScreen, mirroring write.
         */
        public Snapshot(FriendlyByteBuf buf) {
            this(buf.m_130135_(), readNullableUuid(buf), buf.readBoolean(), readCandidates(buf), buf.m_130136_(32), buf.readBoolean());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130064_(this.drivePos);
            writeNullableUuid(buf, this.boundMindId);
            buf.writeBoolean(this.reversed);
            // The count precedes the entries; the receiving side rejects counts above 256 in
            // readCandidates.
            buf.m_130130_(this.candidates.size());
            for (Candidate candidate : this.candidates) {
                candidate.write(buf);
            }
            buf.m_130072_(this.result, 32);
            buf.writeBoolean(this.openScreen);
        }

        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // Each handler runs on the work queue and ignores senders that are not a ServerPlayer, so
        // no reply goes out for them.
        registrar.playToServer(BindRequest.TYPE, BindRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Result result = MindDriveBindingService.bind(player, request.drivePos(), request.mindId());
                // The snapshot is taken after bind so it shows the new binding, and the bind
                // result is sent in place of the snapshot's own result.
                MindDriveBindingService.Snapshot snapshot = MindDriveBindingService.snapshot(player, request.drivePos());
                PacketDistributor.sendToPlayer(player, fromService(snapshot, result, false));
            }
        }));
        registrar.playToServer(UnbindRequest.TYPE, UnbindRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Result result = MindDriveBindingService.unbind(player, request.drivePos());
                PacketDistributor.sendToPlayer(player, fromService(MindDriveBindingService.snapshot(player, request.drivePos()), result, false));
            }
        }));
        registrar.playToServer(RefreshRequest.TYPE, RefreshRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Snapshot snapshot = MindDriveBindingService.snapshot(player, request.drivePos());
                // Refresh changes nothing, so it reports the snapshot's own result.
                PacketDistributor.sendToPlayer(player, fromService(snapshot, snapshot.result(), false));
            }
        }));
        registrar.playToServer(ToggleDirectionRequest.TYPE, ToggleDirectionRequest.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                MindDriveBindingService.Result result = MindDriveBindingService.toggleDirection(player, request.drivePos());
                PacketDistributor.sendToPlayer(player, fromService(MindDriveBindingService.snapshot(player, request.drivePos()), result, false));
            }
        }));
        // Decoded snapshots go to ClientPayloadHandlers on the client's work queue.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> ClientPayloadHandlers.driveBinding(snapshot)));
    }

    /**
     * Uses the snapshot's own result with openScreen true; request replies always pass false.
     */
    public static void openFor(ServerPlayer player, BlockPos drivePos) {
        MindDriveBindingService.Snapshot snapshot = MindDriveBindingService.snapshot(player, drivePos);
        PacketDistributor.sendToPlayer(player, fromService(snapshot, snapshot.result(), true));
    }

    /**
     * Result travels as the enum name, which the screen lowercases into a translation key and
     * compares with "SUCCESS".
     */
    private static Snapshot fromService(MindDriveBindingService.Snapshot snapshot, MindDriveBindingService.Result result, boolean openScreen) {
        List<Candidate> candidates = snapshot.candidates().stream()
                .map(candidate -> new Candidate(candidate.mindId(), candidate.displayName()))
                .toList();
        return new Snapshot(snapshot.drivePos(), snapshot.boundMindId(), snapshot.reversed(), candidates, result.name(), openScreen);
    }

    /**
     * A presence flag comes first and the UUID follows only when it is true; writeNullableUuid
     * must stay its mirror.
     */
    private static UUID readNullableUuid(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }

    private static void writeNullableUuid(FriendlyByteBuf buf, UUID value) {
        buf.writeBoolean(value != null);
        if (value != null) {
            buf.m_130077_(value);
        }
    }

    private static List<Candidate> readCandidates(FriendlyByteBuf buf) {
        // The count is checked before allocating, so a negative count or one such as 300 throws
        // instead of building a list; 0 yields an empty list.
        int count = buf.m_130242_();
        if (count < 0 || count > 256) {
            throw new IllegalArgumentException("Invalid Mind drive candidate count: " + count);
        }
        List<Candidate> candidates = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            candidates.add(new Candidate(buf));
        }
        return List.copyOf(candidates);
    }
}
