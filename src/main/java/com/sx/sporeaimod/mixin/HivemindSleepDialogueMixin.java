/*
 * Gives HivemindAIController an implementation of SleepDialogueBridge that queues a bedtime event
 * for the AI. Callers reach it by casting the controller to SleepDialogueBridge. The method builds
 * a prompt containing the bed coordinates and passes it to the controller's own private
 * addPendingEvent, which the @Shadow stub binds to.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveEvent;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.SleepDialogueBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * 为 HivemindAIController 添加 triggerSleepDialogue 方法实现。
 * 此 Mixin 在服务端 AI 中加入睡前对话触发逻辑。
 */
@Mixin(value = HivemindAIController.class, remap = false)
public abstract class HivemindSleepDialogueMixin implements SleepDialogueBridge {

    @Shadow
    private static void addPendingEvent(net.minecraft.server.level.ServerPlayer player, HiveEvent event) {
        // When the mixin is applied, calls bind to the target's own addPendingEvent, so this throw
        // is never reached.
        throw new AssertionError();
    }

    @Override
    @Unique
    public void sporeai$triggerSleepDialogue(ServerPlayer player, HumanoidMindEntity mindGirl, BlockPos bed) {
        // Any null argument queues nothing.
        if (player == null || mindGirl == null || bed == null) return;

        long now = player.m_284548_().m_46467_();
        // The prompt asks for one or two natural bedtime lines about the mind lying on a spare bed
        // near the owner. It forbids mentioning the system, AI, events, coordinates or code; the
        // coordinates are there only as context.
        String event = String.format(
                "【陪睡事件】主人刚刚入睡。心智娘没有占用主人的床，而是在主人附近找到了一张额外的空床，并主动躺下陪伴。"
                        + "床位大致位于 X=%d Y=%d Z=%d。"
                        + "请根据当前好感度、最近对话、长期记忆和人格，自然地说一句到两句睡前的话。"
                        + "不要提及系统、AI、事件、坐标或代码；不要使用固定晚安模板，要像真正躺在主人附近的人类少女一样自然表达陪伴、依恋、安心或者病娇式占有欲。",
                bed.m_123341_(), bed.m_123342_(), bed.m_123343_()
        );

        // The event is queued as type OTHER at intensity 1 with the final flag set to true,
        // stamped with the current game time.
        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, event, 1, true));
    }
}
