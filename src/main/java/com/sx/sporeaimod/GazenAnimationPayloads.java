/*
 * Carries GAZEN action codes from the server to the clients tracking an entity, where each code is
 * handed to the native calamity bridge. send builds an Action from the entity's numeric id, UUID
 * and code. leap pulls the entity out of a goal object by reflection and sends code 3. register
 * installs the client-side handler.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public final class GazenAnimationPayloads {
    public record Action(int entityId, UUID uuid, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Action> TYPE =
                new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", "gazen_action"));
        /**
         * The reader must consume id, UUID and action in exactly the order the writer emits them.
         */
        public static final StreamCodec<FriendlyByteBuf, Action> CODEC = CustomPacketPayload.codec(
                (value, buffer) -> {
                    buffer.m_130130_(value.entityId);
                    buffer.m_130077_(value.uuid);
                    buffer.m_130130_(value.action);
                },
                buffer -> new Action(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_())
        );

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void send(Entity entity, int action) {
        // Nothing is sent when the entity's level is client side.
        if (!entity.m_9236_().f_46443_) {
            PacketDistributor.sendToPlayersTrackingEntity(entity, new Action(entity.m_19879_(), entity.m_20148_(), action));
        }
    }

    public static void leap(Object goal) {
        try {
            // Reads the private gazenbrecher field of whatever goal is passed. A missing field is
            // logged as a warning and no packet goes out.
            Field field = goal.getClass().getDeclaredField("gazenbrecher");
            field.setAccessible(true);
            send((Entity) field.get(goal), 3);
        } catch (ReflectiveOperationException failure) {
            LogUtils.getLogger().warn("GAZEN leap visual unavailable", failure);
        }
    }

    public static void register(PayloadRegistrar registrar) {
        // The bridge call is queued through enqueueWork rather than run inside the packet
        // callback.
        registrar.playToClient(Action.TYPE, Action.CODEC, (message, context) -> context.enqueueWork(() ->
                NativeYsmCalamityBridge.gazenAction(message.entityId(), message.uuid(), message.action())));
    }
}
