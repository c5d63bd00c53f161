/*
 * Treats a main-hand interaction by a ServerPlayer with m_6144_ true on a Mind entity as a request
 * to dismount it, on the Forge event bus for spore_ai. It runs at highest priority and also
 * receives events that are already canceled. Only the Mind's favored player holding a protective
 * bond qualifies. The event is canceled with SUCCESS only when
 * MindSeatInteractionService.tryDismount reports success; otherwise the event passes on untouched.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindSeatInteractionEvents {
    private MindSeatInteractionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Forge fires EntityInteract once per hand, so filtering to the main hand gives at most
        // one dismount attempt per interaction.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        // Requiring a ServerPlayer limits this to the server side, and m_6144_ must be true.
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_()) {
            return;
        }
        if (!(event.getTarget() instanceof HumanoidMindEntity mindGirl)) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(mindGirl);
        // A Mind with no stored id, or one in a different level from the player, is ignored.
        if (mindId == null || mindGirl.m_9236_() != player.m_9236_()) {
            return;
        }

        ServerPlayer favoredPlayer =
                HivemindAIController.getFavoredPlayer(player.m_284548_(), mindId);
        // Players are compared by UUID, so only the exact favored player passes; no favored player
        // at all also stops here.
        if (favoredPlayer == null || !favoredPlayer.m_20148_().equals(player.m_20148_())) {
            return;
        }

        // Only a favored player holding a protective bond gets the dismount shortcut.
        if (!HivemindAIController.hasProtectiveBond(player, mindId)) {
            return;
        }

        if (!MindSeatInteractionService.tryDismount(player, mindGirl)) {
            return;
        }
        // The result is set before canceling so the interaction reports SUCCESS. Canceling stops
        // normal handling, and only listeners that receive canceled events still see it.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
