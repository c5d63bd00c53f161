/*
 * Defines the sieger melee payload, which carries an entity id and UUID. It is sent to players
 * tracking an entity and registered together with the other visual and animation payload groups.
 * On receipt, the handler queues a call to NativeYsmCalamityBridge.melee with both values.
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

public final class SiegerAnimationPayloads {
    public record Melee(int entityId, UUID uuid) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Melee> TYPE = new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "sieger_melee"));
        /**
         * The writer puts the entity id before the UUID, and the reader must read them in that
         * same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Melee> CODEC = CustomPacketPayload.codec((value, buf) -> {
            buf.m_130130_(value.entityId); buf.m_130077_(value.uuid);
        }, buf -> new Melee(buf.m_130242_(), buf.m_130259_()));
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void send(Entity entity) {
        // Sends nothing when the entity's level reports f_46443_ true.
        if (!entity.m_9236_().f_46443_) PacketDistributor.sendToPlayersTrackingEntity(entity, new Melee(entity.m_19879_(), entity.m_20148_()));
    }

    public static void register(PayloadRegistrar registrar) {
        // One call here registers every listed payload group along with Melee.
        StahlCombatVisualPayloads.register(registrar); HohlfresserVisualPayloads.register(registrar); GazenAnimationPayloads.register(registrar); HindenburgAnimationPayloads.register(registrar); VerfallAnimationPayloads.register(registrar); CalamitySeatPayloads.register(registrar);
        registrar.playToClient(Melee.TYPE, Melee.CODEC, (message, context) -> context.enqueueWork(() -> NativeYsmCalamityBridge.melee(message.entityId(), message.uuid())));
    }
}
