/*
 * Installs tryPlayerDismount as the dismount handler of MindSeatInteractionService, at most once.
 * The handler acts only on a mind whose m_20202_ is a SeatEntity with m_20363_(mind) true, and it
 * tells CreateMindCrankSeats to keep a mind with a crank task standing before it calls m_8127_.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindSeatInteractionService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class CreateMindSeatDismount {
    private static boolean registered;

    private CreateMindSeatDismount() {}

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        MindSeatInteractionService.setDismountHandler(CreateMindSeatDismount::tryPlayerDismount);
    }

    private static boolean tryPlayerDismount(ServerPlayer player, HumanoidMindEntity mind) {
        if (player == null || mind == null
                || !(mind.m_20202_() instanceof SeatEntity seat) || !seat.m_20363_(mind)) {
            return false;
        }
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId != null && MindCrankTaskService.task(mindId) != null) {
            CreateMindCrankSeats.continueStanding(mindId);
        }
        // The seat is checked again after continueStanding, so m_8127_ runs only if the mind is
        // still on a SeatEntity. The method returns true either way because the mind was seated on
        // entry.
        if (mind.m_20202_() instanceof SeatEntity currentSeat && currentSeat.m_20363_(mind)) {
            mind.m_8127_();
        }
        return true;
    }
}
