package com.sx.sporeaimod;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * The bedtime line of a mind girl lying down beside her sleeping player. HivemindAIController gets
 * it through HivemindSleepDialogueMixin, which queues the event for the AI.
 */
public interface SleepDialogueBridge {
    void sporeai$triggerSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, BlockPos bed);
}
