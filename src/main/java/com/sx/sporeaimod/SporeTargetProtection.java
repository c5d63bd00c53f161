/*
 * Forge event handlers that keep spore entities tagged spore_helper from targeting or hurting the
 * players and HumanoidMindEntity instances they are bound to. onEntityJoin copies helper ownership
 * from the nearest tagged Verfall body to a newly joined untagged head. onLivingChangeTarget
 * cancels target changes, and onEntityTick clears targets that are already set. onIncomingDamage
 * cancels damage that it traces back to a protecting Verfall. Deployable spore units also drop
 * players whose affection for the helper's mind meets the configured threshold.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.EntityTickEvent;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeTargetProtection {
    private SporeTargetProtection() {
    }

    /**
     * Matches by registry id: the namespace must be exactly "spore" and the lowercased path one of
     * verfall, verfalldrache or verfall_head. A null entity or a missing id yields false.
     */
    private static boolean isVerfalldrache(Entity entity) {
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null
                && "spore".equals(id.m_135827_())
                && (id.m_135815_().toLowerCase(Locale.ROOT).equals("verfall")
                || id.m_135815_().toLowerCase(Locale.ROOT).equals("verfalldrache")
                || id.m_135815_().toLowerCase(Locale.ROOT).equals("verfall_head"));
    }

    private static boolean isNativeDeployableSpore(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && SporeUnitCatalog.isDeployableUnit(id.toString());
    }

    /**
     * The source needs the spore_helper tag and a helper mind id. A threshold of zero or below
     * protects every player. Otherwise affection must reach the threshold, so a threshold of 50
     * with affection 49.5 gives false.
     */
    static boolean isAffectionProtectedPlayer(Entity source, ServerPlayer player) {
        if (source == null || player == null || !source.m_19880_().contains("spore_helper")) {
            return false;
        }
        UUID mindId = MindIdentityManager.getHelperMindId(source);
        if (mindId == null) {
            return false;
        }
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        double affection = HivemindAIController.getAffection(player, mindId);
        return threshold <= 0 || affection >= threshold;
    }

    private static boolean isProtectedTarget(Entity target) {
        return target instanceof ServerPlayer || target instanceof HumanoidMindEntity;
    }

    /**
     * Only entities tagged spore_helper protect anyone. A player is protected if they own the
     * helper or pass the affection check, and a mind entity is protected if the helper serves the
     * id from ensureMindId. Any other target is not protected.
     */
    private static boolean shouldProtect(Entity verfall, Entity target) {
        if (verfall == null || target == null || !verfall.m_19880_().contains("spore_helper")) {
            return false;
        }
        return switch (target) {
            case ServerPlayer player -> MindIdentityManager.isOwnedHelper(verfall, player)
                    || isAffectionProtectedPlayer(verfall, player);
            case HumanoidMindEntity mindGirl -> MindIdentityManager.isHelperForMind(verfall, MindIdentityManager.ensureMindId(mindGirl));
            default -> false;
        };
    }

    /**
     * The Verfall identity test runs first, so any other attacker returns false before any
     * ownership lookup.
     */
    public static boolean shouldDenyVerfallAttack(Entity verfall, Entity target) {
        return isVerfalldrache(verfall)
                && isProtectedTarget(target)
                && shouldProtect(verfall, target);
    }

    /**
     * A null mob is ignored. When the current target is one the gate rejects, the code calls
     * m_6710_ with null and then m_21573_().m_26573_().
     */
    public static void clearRejectedVerfallBodyTarget(Mob mob) {
        if (mob == null) return;
        LivingEntity target = mob.m_5448_();
        if (shouldDenyVerfallAttack(mob, target)) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Returns the closest matching Mob, or null when the level is not a ServerLevel or nothing
     * matches. A match is a Verfall that protects protectedTarget. bodyOnly lowers the area
     * argument from 128 to 40 and excludes verfall_head.
     */
    private static Mob findNearbyOwnedVerfall(Entity around, Entity protectedTarget, boolean bodyOnly) {
        if (!(around.m_9236_() instanceof ServerLevel level)) return null;
        AABB area = around.m_20191_().m_82400_(bodyOnly ? 40.0D : 128.0D);
        return level.m_6443_(Mob.class, area, mob ->
                isVerfalldrache(mob)
                        && (!bodyOnly || !entityPath(mob).equals("verfall_head"))
                        && shouldProtect(mob, protectedTarget)).stream()
                .min(Comparator.comparingDouble(mob -> mob.m_20280_(around)))
                .orElse(null);
    }

    /**
     * Returns an empty string for a null entity or a missing id, so callers can compare with
     * equals without a null check.
     */
    private static String entityPath(Entity entity) {
        if (entity == null) return "";
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
    }

    /**
     * Walks chains of projectile owners until it reaches a Verfall. A projectile that owns itself
     * stops the recursion, and a null owner or any other entity yields null.
     */
    private static Entity resolveVerfallOwner(Entity entity) {
        if (entity == null) return null;
        if (isVerfalldrache(entity)) return entity;
        if (entity instanceof Projectile projectile && projectile.m_19749_() != entity) {
            return resolveVerfallOwner(projectile.m_19749_());
        }
        return null;
    }

    // Heuristic match on entity path, class name and damage type for attacks typical of the Verfall
    private static boolean isVerfallAttackArtifact(Entity direct, String damageType) {
        // Example: path tar_ball with a null damage type builds "tar_ball <class> ", which
        // matches. A null direct entity with a null damage type builds two spaces and matches
        // nothing.
        String signature = (entityPath(direct) + " "
                + (direct == null ? "" : direct.getClass().getName()) + " "
                + (damageType == null ? "" : damageType)).toLowerCase(Locale.ROOT);
        return signature.contains("tarball")
                || signature.contains("tar_ball")
                || signature.contains("sonic")
                || signature.contains("lightning")
                || signature.contains("electric")
                || signature.contains("verfall");
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only untagged verfall_head mobs are handled, and only when m_5776_ is false, so heads
        // that already carry spore_helper are never reassigned.
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof Mob head)
                || !entityPath(head).equals("verfall_head")
                || head.m_19880_().contains("spore_helper")) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The closest other Verfall body tagged spore_helper, within the area sized 40, is passed
        // with the head to copyHelperOwnership. With no such body nothing happens.
        Mob parent = level.m_6443_(Mob.class, head.m_20191_().m_82400_(40.0D), mob ->
                mob != head
                        && isVerfalldrache(mob)
                        && !entityPath(mob).equals("verfall_head")
                        && mob.m_19880_().contains("spore_helper")).stream()
                .min(Comparator.comparingDouble(mob -> mob.m_20280_(head)))
                .orElse(null);
        if (parent != null) {
            MindIdentityManager.copyHelperOwnership(parent, head);
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) return;
        Entity target = event.getNewTarget();
        // The affection rule applies to any deployable spore unit, not only Verfall. It is checked
        // before the Verfall gate and returns after cancelling.
        if (target instanceof ServerPlayer player
                && isNativeDeployableSpore(mob)
                && isAffectionProtectedPlayer(mob, player)) {
            event.setCanceled(true);
            mob.m_6710_(null);
            return;
        }
        if (!isVerfalldrache(mob)) return;
        if (isProtectedTarget(target) && shouldProtect(mob, target)) {
            event.setCanceled(true);
            mob.m_6710_(null);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) return;

        LivingEntity target = mob.m_5448_();
        // Repeats the affection rule on every tick without returning, so a Verfall mob still
        // reaches the sanitizer pass below.
        if (target instanceof ServerPlayer player
                && isNativeDeployableSpore(mob)
                && isAffectionProtectedPlayer(mob, player)) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }

        if (!isVerfalldrache(mob)) return;
        // The sanitizer gets the same protection predicate. The target is read again afterwards
        // because that call may have changed it.
        VerfallIndependentHeadTargetSanitizer.clearProtectedTargets(
                mob,
                candidate -> isProtectedTarget(candidate) && shouldProtect(mob, candidate));
        target = mob.m_5448_();
        if (!isProtectedTarget(target) || !shouldProtect(mob, target)) return;

        mob.m_6710_(null);
        mob.m_21573_().m_26573_();
    }

    @SubscribeEvent
    public static void onIncomingDamage(LivingHurtEvent event) {
        Entity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();
        // Victims that are neither players nor mind entities exit before any owner lookup.
        if (!isProtectedTarget(victim)) return;

        // The attacker is resolved first and the direct source is the fallback, so a projectile
        // whose owner chain ends at a Verfall is still attributed to it.
        Entity owner = resolveVerfallOwner(attacker);
        if (owner == null) {
            owner = resolveVerfallOwner(direct);
        }
        if (owner != null && shouldProtect(owner, victim)) {
            event.setCanceled(true);
            return;
        }
        // When no owner is traced, the damage is still cancelled if the direct entity and the
        // m_19385_ string look like a Verfall attack and a protecting Verfall lies in the area
        // sized 128 around the victim.
        if (isVerfallAttackArtifact(direct, event.getSource().m_19385_())
                && findNearbyOwnedVerfall(victim, victim, false) != null) {
            event.setCanceled(true);
        }
    }
}
