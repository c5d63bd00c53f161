/*
 * Gates Calamity womb deployment, growth and birth for wombs tied to a Mind. Native deployments
 * from a tracked proto and managed requests both end in insertManaged, which checks the entity
 * type and lineage and then runs CalamityCultivationTransaction against a Store built over
 * HiveWorldData. Its setup step writes the marker tags that managedMind reads, and the growth and
 * birth paths then read those tags and the paid-biomass counter to charge the Mind through
 * CalamityGrowthTransaction or CalamityBirthTransaction. The join and leave handlers keep each
 * Mind's single womb lease in the hive data matched to marked wombs entering or leaving a level.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Routes native and managed Calamity womb deployment through the owning Mind's
 * shared budget, cooldown and womb lease.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class CalamityCultivationRuntime {
    private CalamityCultivationRuntime() {}

    /** Reads an intercepted native deployment without charging or consuming it. */
    public static UUID trackedNativeMind(Entity proto) {
        // Returns null unless proto is non-null and its level is a ServerLevel; the pattern
        // variable level is bound only in that case.
        if (!(proto != null && proto.m_9236_() instanceof ServerLevel level)) return null;
        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null) return null;
        // Hive data is fetched through the server's m_129783_ level rather than the proto's own
        // level, so every caller reads the same store.
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // A Mind id alone is not enough: the hive must be tracking this exact proto for that Mind,
        // otherwise the deployment counts as untracked and null is returned.
        return hive.isTrackedProto(mindId, proto) ? mindId : null;
    }

    /** Whether a native deployment may start; untracked ones always may. */
    public static boolean canStartNative(Entity proto) {
        UUID mindId = trackedNativeMind(proto);
        // An untracked proto returns true without consulting admitNative.
        return mindId == null || CalamityCultivationAiRuntime.admitNative(proto);
    }

    /** Purpose-aware availability check for a managed womb. */
    public static boolean canStartManaged(ServerLevel level, UUID mindId, DeploymentPurpose purpose) {
        // Only PERSONAL and WAR purposes are accepted. Config values are clamped at zero here and
        // in insertManaged, so a negative setting never yields a negative minimum or cost.
        if (level == null || mindId == null || !supported(purpose)) return false;
        return CalamityCultivationTransaction.canStart(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose));
    }

    /** Admits a tracked native mother through the managed transaction. */
    public static boolean insertNative(Entity proto, Level rawLevel, Entity womb) {
        UUID mindId = trackedNativeMind(proto);
        // An untracked deployment skips the budget entirely and goes straight to the level's
        // m_7967_ on the womb.
        if (mindId == null) return rawLevel.m_7967_(womb);
        // A tracked deployment on a non-server level or with a non-Mob womb is refused, and the
        // womb is left untouched.
        if (!(rawLevel instanceof ServerLevel level) || !(womb instanceof Mob mob)) return false;
        // When permitsNative refuses, the womb gets m_146870_ before false is returned.
        if (!CalamityCultivationAiRuntime.permitsNative(proto)) {
            mob.m_146870_();
            return false;
        }
        // Tracked native mothers are always charged as PERSONAL, and nativeInserted hears the
        // outcome whether it is true or false.
        boolean inserted = insertManaged(level, mindId, mob, DeploymentPurpose.PERSONAL);
        CalamityCultivationAiRuntime.nativeInserted(proto, inserted);
        return inserted;
    }

    /**
     * The early refusals (bad arguments, wrong entity type, womb affiliated with another Mind)
     * return false without touching the womb. Only a false result from start leads to m_146870_ on
     * it. Start receives the setup step that marks the womb, followed by m_7967_ as the final
     * step.
     */
    public static boolean insertManaged(ServerLevel level, UUID mindId, Mob womb, DeploymentPurpose purpose) {
        if (level == null || mindId == null || womb == null || !supported(purpose)) {
            return false;
        }
        // The same registry-key check appears in managedMind, so only this entity type can ever be
        // reported as a managed womb.
        if (!"spore:reconstructor".equals(
                BuiltInRegistries.f_256780_.m_7981_(womb.m_6095_()).toString())) {
            return false;
        }

        // A joined lineage is not admitted into a different Mind's womb.
        UUID existingOwner = MindAffiliationManager.getAffiliatedMindId(womb);
        if (existingOwner != null && !mindId.equals(existingOwner)) return false;
        boolean inserted = CalamityCultivationTransaction.start(
                mindId,
                womb.m_20148_(),
                Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()),
                Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()),
                store(level, purpose),
                () -> {
                    CompoundTag tag = womb.getPersistentData();
                    tag.m_128379_("SporeAIManagedCalamityWomb", true);
                    // The Mind id written here is what managedMind later returns, and paid biomass
                    // starts at 0 so the first growth attempt is charged from nothing.
                    tag.m_128362_("SporeAIManagedWombMind", mindId);
                    tag.m_128405_("SporeAIManagedWombPaidBiomass", 0);
                    MindAffiliationManager.markLineage(womb, mindId);
                },
                () -> level.m_7967_(womb));
        if (!inserted) womb.m_146870_();
        return inserted;
    }

    /** True only for a server-side womb that carries a managed admission marker. */
    public static boolean isManagedWomb(Entity womb) {
        // Requires both the true flag and a UUID under the mind key, which the setup step in
        // insertManaged writes together.
        return womb != null && womb.m_9236_() instanceof ServerLevel && managedMind(womb) != null;
    }

    /** Read-only growth precheck; unmanaged wombs may always grow. */
    public static boolean canGrowManaged(Entity womb) {
        if (!isManagedWomb(womb)) return true;
        UUID mindId = managedMind(womb);
        // When the womb's current affiliation differs from the Mind in its marker, growth is
        // refused rather than charged to either Mind.
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return false;
        return CalamityGrowthTransaction.canAdvance(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb));
    }

    /** Advances the growth clock; managed wombs only while still affiliated with their Mind. */
    public static void advanceManagedClock(Entity womb, Runnable advance) {
        // An unmanaged womb runs advance directly with no budget check.
        if (!isManagedWomb(womb)) {
            advance.run();
            return;
        }
        UUID mindId = managedMind(womb);
        // A managed womb that is no longer affiliated with its Mind returns silently, so advance
        // never runs and its clock stays still.
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return;
        CalamityGrowthTransaction.advanceClock(
                mindId,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb),
                advance);
    }

    /**
     * Unmanaged wombs write biomass directly. Managed ones go through the growth
     * transaction against the Mind's budget.
     */
    public static boolean tryGrowManaged(Entity womb, int biomass, Runnable writeBiomass) {
        if (!isManagedWomb(womb)) {
            writeBiomass.run();
            return true;
        }
        UUID mindId = managedMind(womb);
        if (!mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return false;
        // The paid total comes from the womb tag, and a negative stored value counts as 0.
        return CalamityGrowthTransaction.attempt(
                mindId,
                Math.max(0, womb.getPersistentData().m_128451_("SporeAIManagedWombPaidBiomass")),
                biomass,
                Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()),
                growthStore(womb),
                writeBiomass);
    }

    /**
     * Adapts the hive's per-Mind points to the growth transaction for one womb. recordPaid writes
     * the womb's paid-biomass tag, so the next attempt starts from the new total. The cast assumes
     * a server level, which holds because every caller has passed isManagedWomb first.
     */
    private static CalamityGrowthTransaction.Store growthStore(Entity womb) {
        ServerLevel level = (ServerLevel) womb.m_9236_();
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        return new CalamityGrowthTransaction.Store() {
            @Override public int nutrients(UUID exactMind) { return hive.getMindInfectionPoints(exactMind); }
            @Override public boolean debit(UUID exactMind, int amount) {
                return hive.tryDeductMindInfectionPoints(exactMind, amount);
            }
            @Override public void refund(UUID exactMind, int amount) {
                // The sum is taken as a long and capped so it cannot wrap: for example, 2147483000
                // + 1000 = 2147484000 becomes 2147483647 instead of going negative.
                hive.setMindInfectionPoints(exactMind,
                        (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(exactMind) + amount));
            }
            @Override public void recordPaid(int biomass) {
                womb.getPersistentData().m_128405_("SporeAIManagedWombPaidBiomass", biomass);
            }
        };
    }

    /** Births a child from a managed womb, discarding the child if the transaction fails. */
    public static boolean insertChild(Entity womb, Entity child, int targetBiomass) {
        // These early refusals happen before the try block, so a child rejected here is not
        // discarded.
        if (womb == null || child == null || !(womb.m_9236_() instanceof ServerLevel level)) return false;
        UUID mindId = managedMind(womb);
        if (mindId == null || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(womb))) return false;
        UUID childOwner = MindAffiliationManager.getAffiliatedMindId(child);
        // A child already affiliated with a different Mind is refused, while an unaffiliated child
        // is accepted.
        if (childOwner != null && !mindId.equals(childOwner)) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        CompoundTag tag = womb.getPersistentData();
        int paid = Math.max(0, tag.m_128451_("SporeAIManagedWombPaidBiomass"));
        int price = Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get());
        boolean inserted = false;
        // If the transaction returns false or throws, inserted stays false and the finally block
        // calls m_146870_ on the child.
        try {
            // The birth store has no nutrient read. inheritChild is passed ahead of m_7967_ on the
            // child, and recordPaid updates the same womb tag that growth reads.
            inserted = CalamityBirthTransaction.attempt(mindId, paid, targetBiomass, price, new CalamityBirthTransaction.Store() {
                @Override public boolean debit(UUID exactMind, int amount) {
                    return hive.tryDeductMindInfectionPoints(exactMind, amount);
                }
                @Override public void refund(UUID exactMind, int amount) {
                    hive.setMindInfectionPoints(exactMind,
                            (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(exactMind) + amount));
                }
                @Override public void recordPaid(int biomass) {
                    tag.m_128405_("SporeAIManagedWombPaidBiomass", biomass);
                }
            }, () -> MindLineageManager.inheritChild(womb, child), () -> level.m_7967_(child));
            return inserted;
        } finally {
            if (!inserted) child.m_146870_();
        }
    }

    /**
     * A stored lease answers immediately. Otherwise every dimension's loaded entities are scanned,
     * and only those passing m_6084_ whose marker names this Mind count.
     */
    public static boolean hasManagedWomb(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        UUID lease = hive.getManagedWombId(mindId);
        if (lease != null) return true;

        // Without a stored lease, scan the loaded entities of every dimension.
        for (ServerLevel dimension : level.m_7654_().m_129785_()) {
            for (Entity entity : dimension.m_8583_()) {
                if (entity.m_6084_() && mindId.equals(managedMind(entity))) return true;
            }
        }
        return false;
    }

    /**
     * LOWEST priority together with the isCanceled check means a join cancelled by any other
     * listener claims no lease. The claim's result is ignored, so when another womb already holds
     * the lease this womb is not recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event == null || event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        UUID mindId = managedMind(event.getEntity());
        // Hive data is only touched for a marked womb, not for every joining entity.
        if (mindId == null) return;
        HiveWorldData.get(level.m_7654_().m_129783_()).claimManagedWomb(mindId, event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event == null || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity womb = event.getEntity();
        UUID mindId = managedMind(womb);
        if (mindId == null) return;
        // The lease is released only when the removal reason passes m_146965_. Any other reason,
        // including null, re-claims it so the Mind keeps this womb's lease.
        Entity.RemovalReason reason = womb.m_146911_();
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (reason != null && reason.m_146965_()) {
            hive.releaseManagedWomb(mindId, womb.m_20148_());
        } else {
            hive.claimManagedWomb(mindId, womb.m_20148_());
        }
    }

    private static UUID managedMind(Entity entity) {
        if (entity == null || !"spore:reconstructor".equals(
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString())) {
            return null;
        }
        CompoundTag tag = entity.getPersistentData();
        // Returns null unless both the flag and the mind UUID are present.
        return tag.m_128471_("SporeAIManagedCalamityWomb") && tag.m_128403_("SporeAIManagedWombMind")
                ? tag.m_128342_("SporeAIManagedWombMind") : null;
    }

    private static boolean supported(DeploymentPurpose purpose) {
        return purpose == DeploymentPurpose.PERSONAL || purpose == DeploymentPurpose.WAR;
    }

    /**
     * The now value is captured once when the store is built, so cooldownReady and startCooldown
     * use the same time.
     */
    private static CalamityCultivationTransaction.Store store(ServerLevel level, DeploymentPurpose purpose) {
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        long now = level.m_46467_();
        return new CalamityCultivationTransaction.Store() {
            @Override public int nutrients(UUID mindId) {
                return hive.getMindInfectionPoints(mindId);
            }
            @Override public boolean cooldownReady(UUID mindId) {
                return CalamityDeploymentService.cooldownReady(purpose, now,
                        hive.getCalamityCooldownUntil(mindId), hive.getWarCalamityCooldownUntil(mindId));
            }
            // This may trigger the full entity scan in hasManagedWomb when no lease is stored.
            @Override public boolean hasWomb(UUID mindId) {
                return CalamityCultivationRuntime.hasManagedWomb(level, mindId);
            }
            @Override public boolean claimWomb(UUID mindId, UUID wombId) {
                return hive.claimManagedWomb(mindId, wombId);
            }
            @Override public void releaseWomb(UUID mindId, UUID wombId) {
                hive.releaseManagedWomb(mindId, wombId);
            }
            @Override public boolean debit(UUID mindId, int amount) {
                return hive.tryDeductMindInfectionPoints(mindId, amount);
            }
            @Override public void refund(UUID mindId, int amount) {
                hive.setMindInfectionPoints(mindId,
                        (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(mindId) + amount));
            }
            @Override public void startCooldown(UUID mindId) {
                // WAR and PERSONAL keep separate cooldown end values. Minutes become ticks as
                // minutes × 60 × 20; for example, 5 minutes adds 6000 to now.
                if (purpose == DeploymentPurpose.WAR) {
                    hive.setWarCalamityCooldownUntil(mindId, now
                            + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
                } else {
                    hive.setCalamityCooldownUntil(mindId, now
                            + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
                }
            }
        };
    }
}
