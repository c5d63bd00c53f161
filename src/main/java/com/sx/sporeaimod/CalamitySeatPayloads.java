/*
 * Defines one payload, Seat, and registers it for both directions. On receipt the handler queues
 * its work through the context. If the context carries a ServerPlayer the seat goes to
 * acceptHeadSeat; otherwise it goes to clientHeadSeat.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Head-seat payload, handled on whichever side receives it. */
public final class CalamitySeatPayloads {
    public record Seat(int entityId, UUID uuid, boolean humanoid) implements CustomPacketPayload {
        public static final Type<Seat> TYPE = new Type<>(new ResourceLocation("spore_ai", "calamity_head_seat"));
        public static final StreamCodec<FriendlyByteBuf, Seat> CODEC = CustomPacketPayload.codec((value, buf) -> {
            // The fields are written as entityId, uuid, then humanoid, and the decoder reads them
            // in that same order, so the two lambdas must change together.
            buf.m_130130_(value.entityId); buf.m_130077_(value.uuid); buf.writeBoolean(value.humanoid);
        }, buf -> new Seat(buf.m_130242_(), buf.m_130259_(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playBidirectional(Seat.TYPE, Seat.CODEC, (seat, context) -> context.enqueueWork(() -> {
            // The ServerPlayer test is what separates server receipt from client receipt, since
            // one handler serves both directions.
            if (context.player() instanceof ServerPlayer player) SporeRideManager.acceptHeadSeat(player, seat);
            else SporeRideManager.clientHeadSeat(seat);
        }));
    }
}
