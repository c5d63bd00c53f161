/*
 * On every server chat message, asks MindPrimaryBehaviorSpeechRules for a behaviour and, if one
 * matches, applies it to the speaker's active mind. The mind must be authorized, alive and in the
 * speaker's level. FOLLOW goes through followToPlayerAuthorized so the mind also walks to the
 * speaker; every other behaviour goes through switchAuthorized. The chat event itself is not
 * cancelled here.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes recognized primary-behaviour phrases in chat to the speaker's active Mind
 * through the authority layer.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindPrimaryBehaviorSpeechIntent {
    private MindPrimaryBehaviorSpeechIntent() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        Optional<MindPrimaryBehavior> requested =
                MindPrimaryBehaviorSpeechRules.resolve(event.getMessage().getString());
        if (requested.isEmpty()) {
            return;
        }

        ServerPlayer player = event.getPlayer();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return;
        }
        Entity entity = MindIdentityManager.findMindEntity(
                player.m_284548_().m_7654_(), mindId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_()) {
            return;
        }
        // The services look the entity id up in the player's level, so a mind in another level is
        // dropped here before its id is passed on.
        if (entity.m_9236_() != player.m_9236_()) {
            return;
        }

        MindPrimaryBehavior behavior = requested.get();
        // Both service calls repeat the authority check themselves, and their boolean results are
        // ignored here.
        if (behavior == MindPrimaryBehavior.FOLLOW) {
            MindPrimaryBehaviorService.followToPlayerAuthorized(
                    player, entity.m_19879_());
        } else {
            MindPrimaryBehaviorService.switchAuthorized(
                    player, entity.m_19879_(), behavior);
        }
    }
}
