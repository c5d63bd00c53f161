/*
 * When a player begins tracking a humanoid mind entity, the server tells that player which mind
 * the entity carries and the mind's display name for them. Each tracking start sends one Identity
 * payload. The client handler runs on the main thread and hands the payload to
 * MindAppearanceSelections, which can then use the model chosen for that mind.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindAppearanceIdentity {
    public record Identity(UUID entity, UUID mind, String name) implements CustomPacketPayload {
        public static final Type<Identity> TYPE = new Type<>(new ResourceLocation("spore_ai", "appearance_identity"));
        public static final StreamCodec<FriendlyByteBuf, Identity> CODEC = CustomPacketPayload.codec(Identity::write, Identity::new);

        /**
         * Fields are read in the same order write emits them, and the read limit of 128 matches
         * the writer's.
         */
        public Identity(FriendlyByteBuf buffer) {
            this(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130136_(128));
        }

        public void write(FriendlyByteBuf buffer) {
            buffer.m_130077_(entity);
            buffer.m_130077_(mind);
            buffer.m_130072_(name, 128);
        }

        @Override
        public Type<Identity> type() {
            return TYPE;
        }
    }

    public static void register(PayloadRegistrar registrar) {
        registrar.playToClient(Identity.TYPE, Identity.CODEC, (payload, context) ->
                context.enqueueWork(() -> MindAppearanceSelections.identity(payload)));
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getTarget() instanceof HumanoidMindEntity mind)) {
            return;
        }

        // A mind entity that has no id yet is skipped; no id is created here.
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId == null) {
            return;
        }

        String name = MindIdentityManager.getContextualDisplayName(player.f_8924_, mindId, true);
        // Cut to the 128 characters the codec allows, so writing the packet stays within its
        // limit.
        if (name.length() > 128) {
            name = name.substring(0, 128);
        }

        PacketDistributor.sendToPlayer(player, new Identity(mind.m_20148_(), mindId, name));
    }
}
