/*
 * Runs the server side of the humanization and reshaping rituals players request for a
 * HumanoidMindEntity. handle checks each request and rate-limits non-status actions. It then
 * records a conversation, starts a Ritual or cancels one, and answers with a Snapshot, either
 * locked or built by reply. onTick judges each pending Ritual through
 * MindHumanizationRitualRules.outcome: it waits, completes by deducting nutrients and setting the
 * target stage, or drops the ritual. tickBody and recoverOrphan reset a HUMANIZING stage that has
 * no live Ritual.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Owns the consent ritual, milestone aggregates, one-time cost, and all-or-nothing completion. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindHumanizationController {
    /**
     * One pending ritual, keyed by mind id. originalStage lets onTick notice a stage change during
     * a repeat reshape. finishAt is the world tick when it may complete. cost and seconds are
     * fixed at start, so config changes do not alter a running ritual.
     */
    private record Ritual(ServerPlayer player, HumanoidMindEntity body, MindBodyStage originalStage,
                          MindBodyStage targetStage, long finishAt, int cost, int seconds,
                          boolean firstHumanization) { }

    /**
     * At most one Ritual per mind id; handle refuses to start another while one is present.
     */
    private static final Map<UUID, Ritual> RITUALS = new HashMap<>();
    /**
     * Tick of each player's last non-status action. Weak keys let entries for dropped player
     * objects disappear.
     */
    private static final Map<ServerPlayer, Long> LAST_ACTION = new WeakHashMap<>();

    private MindHumanizationController() { }

    /**
     * Requires the player within 8 blocks (squared distance under 64), no m_5448_ target on the
     * body, f_20916_ at 0 on both, and m_6060_ false on both. Checked at start and on every
     * onTick.
     */
    private static boolean safe(ServerPlayer player, HumanoidMindEntity body) {
        return player.m_20280_(body) < 64.0D && body.m_5448_() == null
                && player.f_20916_ == 0 && body.f_20916_ == 0 && !player.m_6060_() && !body.m_6060_();
    }

    /**
     * A null plan means no reshape applies to this stage; handle answers not_ready, and reply
     * falls back to the first-humanization config.
     */
    private static MindHumanizationShapeRules.Plan planFor(MindBodyStage stage) {
        MindHumanizationRules.Tuning tuning = MindHumanizationConfig.current();
        return MindHumanizationShapeRules.plan(stage, tuning.nutrientCost(), tuning.durationSeconds(),
                MindHumanizationConfig.returnNutrientCost(), MindHumanizationConfig.restoreNutrientCost(),
                MindHumanizationConfig.reshapeDurationSeconds());
    }

    public static void handle(ServerPlayer player, MindHumanizationPayloads.Request request) {
        // Actions are 0 status, 1 conversation, 2 start, 3 cancel; anything else is dropped with
        // no reply at all.
        if (request.action() < 0 || request.action() > 3) return;
        // The id must resolve to a HumanoidMindEntity with the same UUID within 8 blocks, else a
        // locked snapshot is sent.
        if (!(player.m_9236_().m_6815_(request.entityId()) instanceof HumanoidMindEntity body)
                || !body.m_20148_().equals(request.bodyUuid())
                || player.m_20280_(body) >= 64.0D) {
            locked(player, request);
            return;
        }
        boolean firstAllowed = MindHumanizationService.allowed(player, body);
        boolean shapeAllowed = MindHumanizationService.canManageShape(player, body);
        if ((!firstAllowed && !shapeAllowed) || !HiveConfig.ENABLE_METAMORPHOSIS.get()) {
            locked(player, request);
            return;
        }

        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        // Resets a HUMANIZING stage with no entry in RITUALS before the stage is read, so a lost
        // ritual cannot block new starts.
        recoverOrphan(body, data, id);
        MindHumanizationService.refresh(player, body);
        long now = player.f_8924_.m_129783_().m_46467_();
        String message = "status";
        // Non-status actions within 20 ticks of the previous one get slow and do not update the
        // time. The default -20 lets a first action at tick 0 pass, and now >= last lets a clock
        // that went backwards through. E.g. last 100: now 115 is slow, now 120 passes.
        if (request.action() != 0) {
            long last = LAST_ACTION.getOrDefault(player, -20L);
            if (now >= last && now - last < 20) {
                reply(player, body, "slow");
                return;
            }
            LAST_ACTION.put(player, now);
        }
        MindBodyStage stage = data.getBodyStage(id);

        // Refused outside first-humanization permission or while HUMANIZING; the reply then stays
        // status.
        if (request.action() == 1 && MindHumanizationService.allowed(player, body)
                && stage != MindBodyStage.HUMANIZING) {
            player.m_213846_(Component.m_237115_("spore_ai.humanization.conversation_reply"));
            MindHumanizationService.onConversation(player, id);
            message = "talked";
        } else if (request.action() == 2) {
            // Tested in order, so the reply names the first failure. Nutrients are only compared
            // here and are deducted at completion.
            MindHumanizationShapeRules.Plan plan = planFor(stage);
            if (plan == null || RITUALS.containsKey(id)) message = "not_ready";
            else if (plan.firstHumanization() && !MindHumanizationService.allowed(player, body)) message = "not_ready";
            else if (!plan.firstHumanization() && !MindHumanizationService.canManageShape(player, body)) message = "not_ready";
            else if (!safe(player, body)) message = "unsafe";
            else if (data.getMindInfectionPoints(id) < plan.cost()) message = "nutrients";
            else {
                // finishAt = now + seconds * 20; at tick 1000 with 60 s it may finish at 2200.
                // Only a first humanization marks HUMANIZING; a reshape keeps its stage for the
                // originalStage check.
                RITUALS.put(id, new Ritual(player, body, stage, plan.target(), now + plan.seconds() * 20L,
                        plan.cost(), plan.seconds(), plan.firstHumanization()));
                if (plan.firstHumanization()) data.setBodyStage(id, MindBodyStage.HUMANIZING);
                message = "started";
            }
        } else if (request.action() == 3) {
            // Only a first-humanization ritual reverts HUMANIZING to HUMANIZATION_READY; kept is
            // sent even if nothing ran.
            Ritual canceled = RITUALS.remove(id);
            if (canceled != null && canceled.firstHumanization()
                    && data.getBodyStage(id) == MindBodyStage.HUMANIZING) {
                data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
            }
            message = "kept";
        }
        reply(player, body, message);
    }

    private static void locked(ServerPlayer player, MindHumanizationPayloads.Request request) {
        PacketDistributor.sendToPlayer(player, new MindHumanizationPayloads.Snapshot(request.entityId(),
                request.bodyUuid(), "LOCKED", false, false, false, false, 0, 0, 0, 0, 0, 0, 0, 0, "locked"));
    }

    private static void recoverOrphan(HumanoidMindEntity body, HiveWorldData data, UUID id) {
        if (data.getBodyStage(id) == MindBodyStage.HUMANIZING && !RITUALS.containsKey(id)) {
            data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
        }
    }

    public static void tickBody(HumanoidMindEntity body) {
        // Runs only on a ServerLevel and only on ticks where f_19797_ is a multiple of 20.
        if (!(body.m_9236_() instanceof ServerLevel level) || body.f_19797_ % 20 != 0) return;
        UUID id = MindIdentityManager.peekMindId(body);
        if (id == null) return;
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        recoverOrphan(body, data, id);
        ServerPlayer player = HivemindAIController.getFavoredPlayer(level, id);
        if (player != null) MindHumanizationService.refresh(player, body);
    }

    private static void reply(ServerPlayer player, HumanoidMindEntity body, String message) {
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        MindHumanizationRules.Progress progress = data.getHumanizationProgress(id);
        MindHumanizationRules.Tuning tuning = MindHumanizationConfig.current();
        long now = player.f_8924_.m_129783_().m_46467_();
        // Ticks until the next conversation: 0 once communication is reached or before any
        // conversation. E.g. last 1000, interval 1200 s, now 5000 gives 1000 + 24000 - 5000 =
        // 20000, clamped at 0.
        long wait = progress.communication() || progress.lastConversationTick() < 0 ? 0 :
                Math.max(0, progress.lastConversationTick() + tuning.intervalSeconds() * 20L - now);
        Ritual ritual = RITUALS.get(id);
        MindBodyStage stage = data.getBodyStage(id);
        MindHumanizationShapeRules.Plan plan = ritual == null ? planFor(stage) : null;
        // A running ritual shows its frozen values; otherwise the stage's plan, or the
        // first-humanization config when there is no plan.
        int cost = ritual != null ? ritual.cost() : plan != null ? plan.cost() : tuning.nutrientCost();
        int seconds = ritual != null ? ritual.seconds() : plan != null ? plan.seconds() : tuning.durationSeconds();
        boolean allowed = MindHumanizationService.allowed(player, body) || MindHumanizationService.canManageShape(player, body);
        PacketDistributor.sendToPlayer(player, new MindHumanizationPayloads.Snapshot(body.m_19879_(), body.m_20148_(),
                stage.name(), allowed, progress.communication(), progress.companionship(),
                progress.crisis() || !tuning.requireCrisis(), progress.conversations(), tuning.conversations(),
                progress.travel(), tuning.travelBlocks(), wait, cost, seconds,
                ritual == null ? 0 : Math.max(0, ritual.finishAt() - now), message));
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // END phase only, so each ritual is judged once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Map.Entry<UUID, Ritual>> iterator = RITUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Ritual> entry = iterator.next();
            UUID id = entry.getKey();
            Ritual ritual = entry.getValue();
            // A ritual whose player belongs to another server stays in the map untouched.
            if (ritual.player().f_8924_ != event.getServer()) continue;
            HiveWorldData data = HiveWorldData.get(event.getServer().m_129783_());
            MindBodyStage current = data.getBodyStage(id);
            // Consent means the stage is still HUMANIZING for a first humanization, or
            // originalStage for a reshape.
            boolean consent = ritual.firstHumanization()
                    ? current == MindBodyStage.HUMANIZING : current == ritual.originalStage();
            // The player object must still be the one registered under its UUID, or authority is
            // lost.
            boolean playerPresent = event.getServer().m_6846_().m_11259_(ritual.player().m_20148_()) == ritual.player();
            boolean exactMind = id.equals(MindIdentityManager.peekMindId(ritual.body()));
            boolean stageAuthority = ritual.firstHumanization()
                    ? MindHumanizationService.allowed(ritual.player(), ritual.body())
                    : MindHumanizationService.canManageShape(ritual.player(), ritual.body());
            boolean authority = playerPresent && exactMind && stageAuthority
                    && HiveConfig.ENABLE_METAMORPHOSIS.get();
            MindHumanizationRitualRules.Outcome outcome = MindHumanizationRitualRules.outcome(consent,
                    authority, safe(ritual.player(), ritual.body()), event.getServer().m_129783_().m_46467_(),
                    ritual.finishAt(), data.getMindInfectionPoints(id), ritual.cost());
            // WAIT keeps the ritual; every other outcome removes it first, so it is acted on once.
            if (outcome == MindHumanizationRitualRules.Outcome.WAIT) continue;
            iterator.remove();
            // A failed deduction falls through to the interruption branch even when the outcome is
            // COMPLETE.
            if (outcome == MindHumanizationRitualRules.Outcome.COMPLETE
                    && data.tryDeductMindInfectionPoints(id, ritual.cost())) {
                // Only HUMANOID and PRIMAL_FORM targets set a stage; syncBodyStage and both
                // messages run for any target.
                if (ritual.targetStage() == MindBodyStage.HUMANOID) {
                    data.setBodyStage(id, MindBodyStage.HUMANOID);
                } else if (ritual.targetStage() == MindBodyStage.PRIMAL_FORM) {
                    data.setBodyStage(id, MindBodyStage.PRIMAL_FORM);
                }
                ritual.body().syncBodyStage();
                reply(ritual.player(), ritual.body(), "complete");
                ritual.player().m_213846_(Component.m_237115_("spore_ai.humanization.complete"));
            } else {
                // Reverts only while the stage is still HUMANIZING; interrupted is sent only while
                // authority holds.
                if (ritual.firstHumanization() && consent) {
                    data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
                }
                if (authority) {
                    reply(ritual.player(), ritual.body(), "interrupted");
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Stage data is untouched; recoverOrphan later resets any HUMANIZING left without a
        // ritual.
        RITUALS.clear();
        LAST_ACTION.clear();
    }
}
