/*
 * Defines two packets sent to clients for a unit's visuals, a beam effect aimed at a target and a
 * numbered action, and registers their client handlers. electric and send build each packet from
 * an entity and send it to players tracking that entity, but only when the level's f_46443_ flag
 * is false. On receipt, register's handlers queue work through ctx.enqueueWork that passes the
 * decoded fields to VerfallEffectVisual.beam or NativeYsmCalamityBridge.verfallAction. Every
 * packet carries both the numeric entity id and the UUID.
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
import net.minecraft.world.phys.Vec3;

public final class VerfallAnimationPayloads {

    public record Effect(int entityId, UUID uuid, int targetId, UUID targetUuid, double x, double y, double z)
            implements CustomPacketPayload {
        public static final Type<Effect> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "verfall_effect"));
        /**
         * The decoder reads fields in exactly the order they are written here. Changing the order
         * or adding a field needs the same change on both sides.
         */
        public static final StreamCodec<FriendlyByteBuf, Effect> CODEC = CustomPacketPayload.codec((packet, out) -> {
            out.m_130130_(packet.entityId);
            out.m_130077_(packet.uuid);
            out.m_130130_(packet.targetId);
            out.m_130077_(packet.targetUuid);
            out.writeDouble(packet.x);
            out.writeDouble(packet.y);
            out.writeDouble(packet.z);
        }, in -> new Effect(in.m_130242_(), in.m_130259_(), in.m_130242_(), in.m_130259_(),
                in.readDouble(), in.readDouble(), in.readDouble()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void electric(Entity entity, Entity target) {
        if (entity.m_9236_().f_46443_) return;
        // The beam end point is the target's middle: its y plus half its height, so a target 2
        // blocks tall at y 64 gives 65.
        PacketDistributor.sendToPlayersTrackingEntity(entity, new Effect(entity.m_19879_(), entity.m_20148_(),
                target.m_19879_(), target.m_20148_(), target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_()));
    }

    /**
     * action is an opaque integer passed straight through to
     * NativeYsmCalamityBridge.verfallAction.
     */
    public record Action(int entityId, UUID uuid, int action) implements CustomPacketPayload {
        public static final Type<Action> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "verfall_action"));
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec((packet, out) -> {
            out.m_130130_(packet.entityId);
            out.m_130077_(packet.uuid);
            out.m_130130_(packet.action);
        }, in -> new Action(in.m_130242_(), in.m_130259_(), in.m_130242_()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public static void send(Entity entity, int action) {
        // Same guard as electric: nothing is sent when the level's f_46443_ flag is set.
        if (!entity.m_9236_().f_46443_) PacketDistributor.sendToPlayersTrackingEntity(
                entity, new Action(entity.m_19879_(), entity.m_20148_(), action));
    }

    public static void register(PayloadRegistrar registrar) {
        // Handlers do no work inline; each one queues its call with ctx.enqueueWork and rebuilds
        // the beam end point from the three coordinates.
        registrar.playToClient(Effect.TYPE, Effect.CODEC, (packet, ctx) -> ctx.enqueueWork(() ->
                VerfallEffectVisual.beam(packet.entityId(), packet.uuid(), packet.targetId(), packet.targetUuid(),
                        new Vec3(packet.x(), packet.y(), packet.z()))));
        registrar.playToClient(Action.TYPE, Action.CODEC, (packet, ctx) -> ctx.enqueueWork(() ->
                NativeYsmCalamityBridge.verfallAction(
                        packet.entityId(), packet.uuid(), packet.action())));
    }
}
