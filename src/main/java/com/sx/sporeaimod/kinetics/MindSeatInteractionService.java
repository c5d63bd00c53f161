package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Static entry point for a player taking a seated Mind off its seat. The seat itself belongs to an
 * optional integration, which installs the handler.
 */
public final class MindSeatInteractionService {
    @FunctionalInterface
    public interface DismountHandler {
        boolean tryDismount(ServerPlayer player, HumanoidMindEntity mind);
    }

    /** Until a handler is registered, nothing is dismounted. */
    private static DismountHandler dismountHandler = (player, mind) -> false;

    private MindSeatInteractionService() {
    }

    public static void setDismountHandler(DismountHandler handler) {
        dismountHandler = Objects.requireNonNull(handler);
    }

    /** True when the handler took the interaction, so the caller cancels it. */
    public static boolean tryDismount(ServerPlayer player, HumanoidMindEntity mind) {
        if (player == null || mind == null) {
            return false;
        }
        return dismountHandler.tryDismount(player, mind);
    }
}
