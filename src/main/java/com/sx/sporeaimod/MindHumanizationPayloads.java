/*
 * Defines the two humanization messages and registers their handlers. The client sends a Request
 * that names a body by entity id and UUID, plus an action number. The server answers with Snapshot
 * records that carry the stage, goal flags, counters, price, message and timers for the screen.
 * Each record's write method and FriendlyByteBuf constructor must list fields in the same order
 * with the same calls, because the shared CODEC pairs them directly.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Strict client-server messages for the humanization ritual. */
public final class MindHumanizationPayloads {
    private MindHumanizationPayloads() {}

    /**
     * Action travels as one byte, written with writeByte and read back unsigned, so only 0 to 255
     * round-trip unchanged; 256 reads back as 0 and -1 as 255.
     */
    public record Request(int entityId, UUID bodyUuid, int action) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "humanization_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec(Request::write, Request::new);

        /**
         * Reads fields in exactly the order write emits them; reordering either side shifts every
         * later field.
         */
        public Request(FriendlyByteBuf buf) { this(buf.m_130242_(), buf.m_130259_(), buf.readUnsignedByte()); }
        public void write(FriendlyByteBuf buf) {
            buf.m_130130_(entityId); buf.m_130077_(bodyUuid); buf.writeByte(action);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Snapshot(int entityId, UUID bodyUuid, String stage, boolean allowed,
                           boolean communication, boolean companionship, boolean crisis,
                           int conversations, int requiredConversations, double travel,
                           double requiredTravel, long waitTicks, int cost, int seconds,
                           long remainingTicks, String message) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "humanization_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC =
                CustomPacketPayload.codec(Snapshot::write, Snapshot::new);

        /**
         * The sixteen reads mirror write field for field, and the 32 passed with stage and the 64
         * passed with message must stay equal to the numbers write passes for those fields.
         */
        public Snapshot(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130259_(), b.m_130136_(32), b.readBoolean(), b.readBoolean(),
                    b.readBoolean(), b.readBoolean(), b.m_130242_(), b.m_130242_(), b.readDouble(),
                    b.readDouble(), b.m_130258_(), b.m_130242_(), b.m_130242_(), b.m_130258_(),
                    b.m_130136_(64));
        }
        public void write(FriendlyByteBuf b) {
            b.m_130130_(entityId); b.m_130077_(bodyUuid); b.m_130072_(stage, 32);
            b.writeBoolean(allowed); b.writeBoolean(communication); b.writeBoolean(companionship);
            b.writeBoolean(crisis); b.m_130130_(conversations); b.m_130130_(requiredConversations);
            b.writeDouble(travel); b.writeDouble(requiredTravel); b.m_130103_(waitTicks);
            b.m_130130_(cost); b.m_130130_(seconds); b.m_130103_(remainingTicks);
            b.m_130072_(message, 64);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Both handlers go through enqueueWork. Requests are then dropped unless the sender resolves
     * to a ServerPlayer, and snapshots are handed to ClientPayloadHandlers.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player)
                        MindHumanizationController.handle(player, msg);
                }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ClientPayloadHandlers.humanization(msg)));
    }
}
