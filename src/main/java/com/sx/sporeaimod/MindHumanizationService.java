/*
 * Server logic that builds a mind's humanization progress from three sources and stores it in
 * HiveWorldData: conversations, distance walked together, and kills of an enemy that had just hurt
 * the partner. Every source funnels through save, which re-checks permission, normalizes progress
 * with the current tuning and moves the body stage between ADAPTING and HUMANIZATION_READY. Damage
 * events record threats in THREATS, death events match them and queue PendingDeath entries in
 * DEATHS, and the server tick applies each queued kill on a later tick. Both static collections
 * are emptied when the server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authoritative collector of humanization progress: conversations, shared travel and protective kills. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindHumanizationService {
    private MindHumanizationService() {}
    /**
     * Holds the attacker's UUID and the tick the partner was hit; THREATS stores it under the
     * entity that was hit.
     */
    private record Threat(UUID mindId, UUID enemy, long tick) {}
    private record PendingDeath(LivingDeathEvent event, ServerPlayer player,
                                HumanoidMindEntity body, UUID mindId, long tick) {}
    /**
     * Weak keys let an entry vanish once its victim entity is no longer referenced elsewhere; each
     * victim holds only its latest threat, because put replaces an earlier one.
     */
    private static final Map<LivingEntity, Threat> THREATS = new WeakHashMap<>();
    /**
     * onTick removes each entry on the first strictly later tick of the same server, whether or
     * not the kill is then credited.
     */
    private static final List<PendingDeath> DEATHS = new ArrayList<>();

    /**
     * Returns the body's mind id only when player and body pass the listed entity checks, share a
     * level and stay within the 256.0 distance bound. The player must also pass
     * MindActionAuthority, be the favored player for that mind and hold a protective bond; any
     * failure yields null.
     */
    private static UUID authorizedMindId(ServerPlayer player, HumanoidMindEntity body) {
        if (player == null || body == null || !player.m_6084_() || player.m_5833_()
                || !body.m_6084_() || player.m_9236_() != body.m_9236_()
                || player.m_20280_(body) > 256.0D) return null;
        UUID mindId = MindIdentityManager.peekMindId(body);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId))
            return null;
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.m_284548_(), mindId);
        if (favored != player || !HivemindAIController.hasProtectiveBond(player, mindId))
            return null;
        return mindId;
    }

    /**
     * Progress applies only in these four stages, while canManageShape covers HUMANOID and
     * PRIMAL_FORM, so for any stage at most one of the two returns true.
     */
    public static boolean allowed(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = authorizedMindId(player, body);
        if (mindId == null) return false;
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        MindBodyStage stage = data.getBodyStage(mindId);
        return stage == MindBodyStage.INITIAL_FORM
                || stage == MindBodyStage.ADAPTING
                || stage == MindBodyStage.HUMANIZATION_READY
                || stage == MindBodyStage.HUMANIZING;
    }

    public static boolean canManageShape(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = authorizedMindId(player, body);
        if (mindId == null) return false;
        MindBodyStage stage = HiveWorldData.get(player.f_8924_.m_129783_()).getBodyStage(mindId);
        return stage == MindBodyStage.HUMANOID || stage == MindBodyStage.PRIMAL_FORM;
    }

    /**
     * Looks up the entity for mindId and returns it only if it is a HumanoidMindEntity whose
     * stored id equals mindId and allowed passes; otherwise it returns null.
     */
    public static HumanoidMindEntity body(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return null;
        Entity entity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        return entity instanceof HumanoidMindEntity body
                && mindId.equals(MindIdentityManager.peekMindId(body))
                && allowed(player, body) ? body : null;
    }

    /**
     * Stores the normalized progress, then leaves HUMANIZATION_READY and HUMANIZING untouched.
     * From any other allowed stage it picks HUMANIZATION_READY when ready holds for the progress
     * as passed in, else ADAPTING, so a save from INITIAL_FORM moves the body to ADAPTING unless
     * ready already holds.
     */
    private static void save(ServerPlayer player, HumanoidMindEntity body,
                             MindHumanizationRules.Progress progress) {
        if (!allowed(player, body)) return;
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        MindHumanizationRules.Tuning tuning = MindHumanizationConfig.current();
        data.setHumanizationProgress(id, MindHumanizationRules.normalize(progress, tuning));
        MindBodyStage current = data.getBodyStage(id);
        if (current == MindBodyStage.HUMANIZATION_READY || current == MindBodyStage.HUMANIZING)
            return;
        MindBodyStage next = MindHumanizationRules.ready(progress, tuning)
                ? MindBodyStage.HUMANIZATION_READY : MindBodyStage.ADAPTING;
        if (next != current) data.setBodyStage(id, next);
    }

    /**
     * Re-saves the stored progress unchanged, so the current tuning and the stage rule are
     * reapplied without new activity.
     */
    public static void refresh(ServerPlayer player, HumanoidMindEntity body) {
        if (!allowed(player, body)) return;
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        save(player, body, data.getHumanizationProgress(MindIdentityManager.peekMindId(body)));
    }

    /**
     * Goes through body, so the entity found for mindId must carry that id and pass allowed; the
     * current time of the server's level is passed to MindHumanizationRules.conversation.
     */
    public static void onConversation(ServerPlayer player, UUID mindId) {
        HumanoidMindEntity body = body(player, mindId); if (body == null) return;
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        save(player, body, MindHumanizationRules.conversation(data.getHumanizationProgress(mindId),
                MindHumanizationConfig.current(), player.f_8924_.m_129783_().m_46467_()));
    }

    /**
     * Walking counts only when allowed holds and every following state check on body and player
     * passes; the distance is then folded in by MindHumanizationRules.walk.
     */
    public static void onWalk(HumanoidMindEntity body, ServerPlayer player, double distance) {
        if (!allowed(player, body) || body.m_20159_() || player.m_20159_()
                || body.isSitting() || body.m_5448_() != null
                || !body.m_20096_() || !player.m_20096_()) return;
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.f_8924_.m_129783_());
        save(player, body, MindHumanizationRules.walk(data.getHumanizationProgress(id),
                MindHumanizationConfig.current(), distance));
    }

    @SubscribeEvent public static void onDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only positive damage from a living Enemy that is neither a spore entity nor tied to a
        // helper mind can become a threat.
        if (!(victim.m_9236_() instanceof ServerLevel level) || event.getAmount() <= 0.0F
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || !(attacker instanceof Enemy) || HiveBrain.isSporeEntity(attacker)
                || MindIdentityManager.getHelperMindId(attacker) != null) return;
        // The owner is the hit player or, for a hit mind body, that body's favored player; a
        // threat is kept only when the victim is that owner or the owner's active mind body.
        ServerPlayer owner = victim instanceof ServerPlayer p ? p
                : victim instanceof HumanoidMindEntity b
                ? HivemindAIController.getFavoredPlayer(level, MindIdentityManager.peekMindId(b))
                : null;
        if (owner == null) return;
        HumanoidMindEntity body = body(owner, MindIdentityManager.resolveActiveMind(owner));
        if (body == null || victim != owner && victim != body) return;
        UUID id = MindIdentityManager.peekMindId(body);
        THREATS.put(victim, new Threat(id, attacker.m_20148_(), owner.f_8924_.m_129783_().m_46467_()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Enemy)
                || HiveBrain.isSporeEntity(event.getEntity())
                || MindIdentityManager.getHelperMindId(event.getEntity()) != null) return;
        Entity killer = event.getSource().m_7639_();
        ServerPlayer owner = killer instanceof ServerPlayer p ? p
                : killer instanceof HumanoidMindEntity b
                ? HivemindAIController.getFavoredPlayer(level, MindIdentityManager.peekMindId(b))
                : null;
        if (owner == null) return;
        HumanoidMindEntity body = body(owner, MindIdentityManager.resolveActiveMind(owner));
        // The killer must be the owner or the body, and the threat looked up is the one on the
        // other partner, so credit comes only from defending the partner.
        if (body == null || killer != owner && killer != body) return;
        LivingEntity protectedPartner = killer == owner ? body : owner;
        Threat threat = THREATS.get(protectedPartner);
        long now = owner.f_8924_.m_129783_().m_46467_();
        UUID id = MindIdentityManager.peekMindId(body);
        // The killed enemy must be the recorded attacker under the same mind, within 200 ticks: a
        // threat at tick 1000 accepts a kill at 1150 (a gap of 150) and rejects one at 1201 (a gap
        // of 201).
        if (threat == null || !id.equals(threat.mindId())
                || !threat.enemy().equals(event.getEntity().m_20148_())
                || now < threat.tick() || now - threat.tick() > 200L) return;
        // The kill is queued rather than saved here, so the event's cancel flag and the victim's
        // state are read again on a later tick.
        DEATHS.add(new PendingDeath(event, owner, body, id, now));
    }

    @SubscribeEvent public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        Iterator<PendingDeath> iterator = DEATHS.iterator();
        while (iterator.hasNext()) {
            PendingDeath death = iterator.next();
            // Entries wait until a strictly later tick on their own server; an entry for another
            // server is left in the list.
            if (death.player().f_8924_ != event.getServer() || now <= death.tick()) continue;
            // Removed before the checks, so a failing entry is dropped rather than retried.
            iterator.remove();
            // The kill counts only if the event was not cancelled, the victim state check passes,
            // allowed still holds and the body still carries the recorded mind id.
            if (death.event().isCanceled() || !death.event().getEntity().m_21224_()
                    || !allowed(death.player(), death.body()) || !death.mindId()
                    .equals(MindIdentityManager.peekMindId(death.body()))) continue;
            save(death.player(), death.body(), MindHumanizationRules.crisis(
                    HiveWorldData.get(event.getServer().m_129783_())
                    .getHumanizationProgress(MindIdentityManager.peekMindId(death.body()))));
        }
    }

    @SubscribeEvent public static void onStop(ServerStoppedEvent event) {
        // Clears the static state so nothing from one server run carries into the next in the same
        // process.
        THREATS.clear(); DEATHS.clear();
    }
}
