/*
 * Tells the clients tracking an entity whether it is burrowed underground, so the native calamity
 * bridge can show the matching visual. send packs the entity's numeric id, UUID and the flag, and
 * register installs the client handler that passes them on.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class HohlfresserVisualPayloads {
    public record Burrow(int entityId, UUID uuid, boolean underground) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Burrow> TYPE =
                new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "hohl_burrow"));
        /**
         * Same layout as the other action payloads, except the last field is a single boolean; the
         * reader must follow the writer's order.
         */
        public static final StreamCodec<FriendlyByteBuf, Burrow> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> {
                    buffer.m_130130_(value.entityId);
                    buffer.m_130077_(value.uuid);
                    buffer.writeBoolean(value.underground);
                },
                buffer -> new Burrow(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(Entity entity, boolean underground) {
        // Client-side calls are ignored; only the server broadcasts burrow state.
        if (!entity.m_9236_().f_46443_) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, new Burrow(entity.m_19879_(), entity.m_20148_(), underground));
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // The bridge call is queued through enqueueWork instead of running in the packet callback.
        registrar.playToClient(Burrow.TYPE, Burrow.CODEC, (message, context) -> context.enqueueWork(() ->
                NativeYsmCalamityBridge.burrow(message.entityId(), message.uuid(), message.underground())));
    }
}
