/*
 * Sends tracking clients a Combat payload every 10 ticks for each server-side mob whose registry
 * key is spore:stahl, carrying its entity id, UUID and whether it is engaged with a target. The
 * client handler added by register hands each payload to NativeYsmCalamityBridge.stahlCombat.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.EntityTickEvent;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class StahlCombatVisualPayloads {

    // Every 10 server ticks, tells tracking clients whether a stahl is currently in combat.
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // Non-mobs and levels where f_46443_ is set are skipped, and so is any tick whose f_19797_
        // is not a multiple of 10: a count of 20 passes, while 21 returns.
        if (!(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_ || mob.f_19797_ % 10 != 0) return;
        if (!BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString().equals("spore:stahl")) return;
        LivingEntity target = mob.m_5448_();
        // Engaged is false when there is no target. It also needs the mob and the target both to
        // pass m_6084_ and to share the same m_9236_.
        boolean engaged = mob.m_6084_() && target != null && target.m_6084_() && target.m_9236_() == mob.m_9236_();
        PacketDistributor.sendToPlayersTrackingEntity(mob, new Combat(mob.m_19879_(), mob.m_20148_(), engaged));
    }

    public static void register(PayloadRegistrar registrar) {
        // The bridge call is not made inside the handler itself; it goes through
        // context.enqueueWork.
        registrar.playToClient(Combat.TYPE, Combat.CODEC, (message, context) -> context.enqueueWork(
                () -> NativeYsmCalamityBridge.stahlCombat(message.entityId(), message.uuid(), message.engaged())));
    }

    public record Combat(int entityId, UUID uuid, boolean engaged) implements CustomPacketPayload {
        public static final Type<Combat> TYPE = new Type<>(new ResourceLocation("spore_ai", "stahl_combat"));
        /**
         * The writer and the reader below must keep the same field order: varint id, then UUID,
         * then boolean.
         */
        public static final StreamCodec<FriendlyByteBuf, Combat> CODEC = CustomPacketPayload.codec((value, buf) -> {
            buf.m_130130_(value.entityId);
            buf.m_130077_(value.uuid);
            buf.writeBoolean(value.engaged);
        }, buf -> new Combat(buf.m_130242_(), buf.m_130259_(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
