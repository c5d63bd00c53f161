package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindFarmGoal;
import com.sx.sporeaimod.behavior.MindFarmStatus;
import com.sx.sporeaimod.behavior.MindFarmWorkArea;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.tacz.MindInventoryItemHandler;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * The humanoid body of a mind (spore_ai:mind_girl). It carries its own expandable inventory
 * (exposed as Forge's ITEM_HANDLER and through MindGirlMenu), follows one primary behaviour
 * (follow the favoured player, stand by seated, crank, plant, harvest), fights by combat mode,
 * eats food from its inventory when hurt, and ignores damage from Spore units (a mixin lets those
 * of a conflicting mind through, scaled by MIND_GIRL_SPORE_DAMAGE_MULTIPLIER).
 *
 * <p>Sitting, crank work, armour display, body stage and combat mode are synced to clients; the
 * primary behaviour, farm area and eating state live on the server. Mixins bind to eatingTicks,
 * pendingHeal and the tick, registerGoals and hurt overrides by name.
 */
public class HumanoidMindEntity extends PathfinderMob {
    private static final EntityDataAccessor<Boolean> DATA_SITTING =
            SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_CRANK_WORKING =
            SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SHOW_ARMOR =
            SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<String> DATA_BODY_STAGE =
            SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_COMBAT_MODE =
            SynchedEntityData.m_135353_(HumanoidMindEntity.class, EntityDataSerializers.f_135028_);

    private static final int SLOTS_PER_PAGE = 9;
    /** Ticks one meal takes, as long as a player eats. */
    private static final int EATING_DURATION = 32;
    /**
     * 0 never fights, 1 fights back whoever hurt her, 2 also whoever hurt her favoured player, 3
     * also attacks hostile monsters nearby.
     */
    private static final int COMBAT_PASSIVE = 0;
    private static final int COMBAT_SELF_DEFENSE = 1;
    private static final int COMBAT_GUARD = 2;
    private static final int COMBAT_AGGRESSIVE = 3;
    private static final double HOSTILE_SCAN_RADIUS = 16.0D;
    /** A target farther than this is given up. */
    private static final double TARGET_GIVE_UP_DISTANCE = 32.0D;

    private final MindGirlExpandableInventory inventory =
            new MindGirlExpandableInventory(this::unlockedInventorySlots);
    private LazyOptional<IItemHandler> itemHandler = LazyOptional.of(() -> new MindInventoryItemHandler(this));
    private MindPrimaryBehavior primaryBehavior = MindPrimaryBehavior.FOLLOW;
    private MindFarmWorkArea farmWorkArea;
    /** Set from registerGoals, which runs inside the super constructor: no initializer here. */
    private MindFarmGoal farmGoal;
    /** Ticks left of the current meal; above 0 means eating. */
    private int eatingTicks;
    /** Health added when the current meal finishes. */
    private float pendingHeal;

    public HumanoidMindEntity(EntityType<? extends HumanoidMindEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 64.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(DATA_SITTING, false);
        m_20088_().m_135372_(DATA_CRANK_WORKING, false);
        m_20088_().m_135372_(DATA_SHOW_ARMOR, true);
        m_20088_().m_135372_(DATA_BODY_STAGE, MindBodyStage.CORE_ONLY.name());
        m_20088_().m_135372_(DATA_COMBAT_MODE, COMBAT_SELF_DEFENSE);
    }

    /**
     * Priorities 0 and 1 are left to the mixins (gun combat at 0, sleeping at 1).
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(2, new MeleeCombatGoal());
        this.f_21345_.m_25352_(3, new FollowFavoredPlayerGoal());
        this.f_21345_.m_25352_(3, new MindFarmGoal(this));
        this.f_21346_.m_25352_(1, new CombatTargetGoal());
    }

    // ---- tick ----

    /**
     * Server side: advances a meal or looks for food when hurt, lets humanization progress and
     * keeps the synced body stage current. The food scan must read the inventory right here (a
     * mixin hides it during gun combat).
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || !m_6084_()) {
            return;
        }
        if (eatingTicks > 0) {
            if (--eatingTicks == 0) {
                m_5634_(pendingHeal);
                pendingHeal = 0.0F;
            }
        } else if (f_19797_ % 20 == 0 && m_21223_() < m_21233_()) {
            MindGirlExpandableInventory mindInventory = this.inventory;
            for (int slot = 0; slot < mindInventory.unlockedSlots(); slot++) {
                ItemStack stack = mindInventory.m_8020_(slot);
                if (stack.m_41619_() || !stack.m_41614_()) {
                    continue;
                }
                FoodProperties properties = stack.getFoodProperties(this);
                if (properties != null && mindInventory.consumeOneUnlocked(slot)) {
                    eatingTicks = EATING_DURATION;
                    pendingHeal = properties.m_38744_();
                    m_6674_(InteractionHand.MAIN_HAND);
                }
                break;
            }
        }
        MindHumanizationController.tickBody(this);
        if (f_19797_ % 20 == 0) {
            syncBodyStage();
        }
    }

    // ---- damage and death ----

    /**
     * Spore units do not hurt a mind girl: the check is on the attacker's entity-type namespace
     * (this mod's own namespace excepted). A mixin treats a Spore of a mind in conflict with hers
     * as passing; such a hit is then scaled by the configured multiplier.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(attacker.m_6095_());
            String namespace = typeId == null ? "" : typeId.m_135827_();
            if (!"spore_ai".equals(namespace) && namespace.contains("spore")) {
                return false;
            }
        }
        return super.m_6469_(source, amount);
    }

    /**
     * A conflicting mind's Spore hit is scaled after LivingHurtEvent, so MindGirlDamageGuard sees
     * the unscaled amount and expects the same scaled loss.
     */
    @Override
    protected float m_21161_(DamageSource source, float amount) {
        amount = super.m_21161_(source, amount);
        Entity attacker = source.m_7639_();
        if (attacker != null && HiveBrain.isSporeEntity(attacker) && m_9236_() instanceof ServerLevel level) {
            UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
            UUID targetMind = MindIdentityManager.peekMindId(this);
            boolean inConflict = attackerMind != null && targetMind != null
                    && !attackerMind.equals(targetMind)
                    && MindConflictManager.isInConflict(level, attackerMind, targetMind);
            double multiplier = MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER != null
                    ? MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get() : 0.4D;
            amount = MindGirlDamageRules.scaleNormalDamage(amount, attackerMind, targetMind, inConflict, multiplier);
        }
        return amount;
    }

    /** Her inventory, locked slots and items waiting for recovery included, drops with her. */
    @Override
    protected void m_5907_() {
        super.m_5907_();
        for (ItemStack stack : inventory.allContentsForDrop()) {
            m_19983_(stack);
        }
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    // ---- interaction ----

    /**
     * Opens her inventory for her favoured player whose active mind she is and who holds a
     * protective bond (the same rule the page and upgrade requests check).
     */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || !(player instanceof ServerPlayer serverPlayer)) {
            return super.m_6071_(player, hand);
        }
        UUID mindId = MindIdentityManager.peekMindId(this);
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(serverPlayer.m_284548_(), mindId);
        if (mindId == null || favored == null
                || !favored.m_20148_().equals(serverPlayer.m_20148_())
                || !mindId.equals(MindIdentityManager.resolveActiveMind(serverPlayer))
                || !HivemindAIController.hasProtectiveBond(serverPlayer, mindId)) {
            return super.m_6071_(player, hand);
        }
        NetworkHooks.openScreen(serverPlayer,
                new SimpleMenuProvider((containerId, playerInventory, opener) ->
                        new MindGirlMenu(containerId, playerInventory, this, inventory), m_5446_()),
                buf -> {
                    buf.m_130130_(m_19879_());
                    buf.m_130077_(m_20148_());
                });
        return InteractionResult.SUCCESS;
    }

    // ---- inventory and capability ----

    public MindGirlExpandableInventory getMindInventory() {
        return inventory;
    }

    /**
     * 9 per unlocked page of her mind on the server; 9 without a mind id and on clients.
     */
    private int unlockedInventorySlots() {
        if (m_9236_() instanceof ServerLevel level) {
            UUID mindId = MindIdentityManager.peekMindId(this);
            if (mindId != null) {
                return SLOTS_PER_PAGE * HiveWorldData.get(level.m_7654_().m_129783_())
                        .getMindGirlInventoryPages(mindId);
            }
        }
        return SLOTS_PER_PAGE;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) {
            return itemHandler.cast();
        }
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        itemHandler.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        itemHandler = LazyOptional.of(() -> new MindInventoryItemHandler(this));
    }

    // ---- eating ----

    public boolean isEating() {
        return eatingTicks > 0;
    }

    /** Stops the meal without its heal. */
    public void abortCurrentEating() {
        eatingTicks = 0;
        pendingHeal = 0.0F;
        m_5810_();
    }

    // ---- synced state ----

    public boolean isSitting() {
        return m_20088_().m_135370_(DATA_SITTING);
    }

    public void setSitting(boolean sitting) {
        m_20088_().m_135381_(DATA_SITTING, sitting);
    }

    public boolean isCrankWorking() {
        return m_20088_().m_135370_(DATA_CRANK_WORKING);
    }

    public void setCrankWorking(boolean crankWorking) {
        m_20088_().m_135381_(DATA_CRANK_WORKING, crankWorking);
    }

    public boolean isShowArmor() {
        return m_20088_().m_135370_(DATA_SHOW_ARMOR);
    }

    public MindBodyStage getBodyStage() {
        return MindBodyStage.fromStoredName(m_20088_().m_135370_(DATA_BODY_STAGE));
    }

    /**
     * Copies her mind's body stage from the world data into the synced value; nothing happens on
     * a client or without a mind id.
     */
    public void syncBodyStage() {
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        UUID mindId = MindIdentityManager.peekMindId(this);
        if (mindId == null) {
            return;
        }
        MindBodyStage stage = HiveWorldData.get(level.m_7654_().m_129783_()).getBodyStage(mindId);
        m_20088_().m_135381_(DATA_BODY_STAGE, stage.name());
    }

    public int getCombatMode() {
        return m_20088_().m_135370_(DATA_COMBAT_MODE);
    }

    /** Clamped to 0..3. */
    public void setCombatMode(int combatMode) {
        m_20088_().m_135381_(DATA_COMBAT_MODE, Math.max(COMBAT_PASSIVE, Math.min(COMBAT_AGGRESSIVE, combatMode)));
    }

    // ---- behaviour ----

    public MindPrimaryBehavior getPrimaryBehavior() {
        return primaryBehavior;
    }

    /** Null keeps the current behaviour. */
    public void setPrimaryBehavior(MindPrimaryBehavior behavior) {
        if (behavior != null) {
            this.primaryBehavior = behavior;
        }
    }

    public MindFarmWorkArea getFarmWorkArea() {
        return farmWorkArea;
    }

    public void setFarmWorkArea(MindFarmWorkArea area) {
        this.farmWorkArea = area;
    }

    public void clearFarmWorkArea() {
        this.farmWorkArea = null;
    }

    public void attachFarmGoal(MindFarmGoal goal) {
        this.farmGoal = goal;
    }

    public MindFarmStatus getFarmStatus() {
        return farmGoal == null ? MindFarmStatus.IDLE : farmGoal.status();
    }

    // ---- save / load ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        inventory.saveInventory(tag);
        tag.m_128359_("PrimaryBehavior", primaryBehavior.name());
        tag.m_128379_("Sitting", isSitting());
        tag.m_128379_("ShowArmor", isShowArmor());
        tag.m_128405_("CombatMode", getCombatMode());
        tag.m_128405_("EatingTicks", eatingTicks);
        tag.m_128350_("PendingHeal", pendingHeal);
        if (farmWorkArea != null) {
            CompoundTag area = new CompoundTag();
            area.m_128359_("Dimension", farmWorkArea.dimension().m_135782_().toString());
            area.m_128356_("Anchor", farmWorkArea.anchor().m_121878_());
            area.m_128405_("Radius", farmWorkArea.radius());
            tag.m_128365_("FarmWorkArea", area);
        }
    }

    /**
     * Reads what m_7380_ wrote. Missing or unreadable values keep their defaults (an unknown
     * behaviour stays FOLLOW, an unreadable farm area is dropped so it must be chosen again).
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.loadInventory(tag);
        try {
            primaryBehavior = MindPrimaryBehavior.valueOf(tag.m_128461_("PrimaryBehavior"));
        } catch (IllegalArgumentException unknown) {
            primaryBehavior = MindPrimaryBehavior.FOLLOW;
        }
        setSitting(tag.m_128471_("Sitting"));
        if (tag.m_128441_("ShowArmor")) {
            m_20088_().m_135381_(DATA_SHOW_ARMOR, tag.m_128471_("ShowArmor"));
        }
        if (tag.m_128441_("CombatMode")) {
            setCombatMode(tag.m_128451_("CombatMode"));
        }
        eatingTicks = Math.max(0, tag.m_128451_("EatingTicks"));
        pendingHeal = eatingTicks > 0 ? Math.max(0.0F, tag.m_128457_("PendingHeal")) : 0.0F;
        farmWorkArea = null;
        if (tag.m_128441_("FarmWorkArea")) {
            CompoundTag area = tag.m_128469_("FarmWorkArea");
            ResourceLocation dimension = ResourceLocation.m_135820_(area.m_128461_("Dimension"));
            try {
                if (dimension != null) {
                    farmWorkArea = new MindFarmWorkArea(ResourceKey.m_135785_(Registries.f_256858_, dimension),
                            BlockPos.m_122022_(area.m_128454_("Anchor")), area.m_128451_("Radius"));
                }
            } catch (IllegalArgumentException invalidRadius) {
                farmWorkArea = null;
            }
        }
        syncBodyStage();
    }

    // ---- goals ----

    private ServerPlayer favoredPlayer() {
        return m_9236_() instanceof ServerLevel level
                ? HivemindAIController.getFavoredPlayer(level, MindIdentityManager.peekMindId(this))
                : null;
    }

    /**
     * A target she may fight: alive, not herself, not her favoured player, not a player in
     * creative or spectator mode, and not a unit of her own mind. Spore units of another mind
     * count only while the two minds are in conflict.
     */
    private boolean isValidCombatTarget(LivingEntity target) {
        if (target == null || target == this || !target.m_6084_()) {
            return false;
        }
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        ServerPlayer favored = favoredPlayer();
        if (favored != null && favored.m_20148_().equals(target.m_20148_())) {
            return false;
        }
        UUID mindId = MindIdentityManager.peekMindId(this);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (mindId != null && mindId.equals(targetMind)) {
            return false;
        }
        if (HiveBrain.isSporeEntity(target)) {
            return mindId != null && targetMind != null && m_9236_() instanceof ServerLevel level
                    && MindConflictManager.isInConflict(level, mindId, targetMind);
        }
        return true;
    }

    /**
     * Picks a target by combat mode: whoever last hurt her, then (guard) whoever last hurt her
     * favoured player, then (aggressive) the nearest hostile monster she can see.
     */
    private LivingEntity findCombatTarget() {
        int mode = getCombatMode();
        if (mode >= COMBAT_SELF_DEFENSE && isValidCombatTarget(m_21188_())) {
            return m_21188_();
        }
        if (mode >= COMBAT_GUARD) {
            ServerPlayer favored = favoredPlayer();
            if (favored != null && favored.m_9236_() == m_9236_() && isValidCombatTarget(favored.m_21188_())) {
                return favored.m_21188_();
            }
        }
        if (mode >= COMBAT_AGGRESSIVE) {
            LivingEntity nearest = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity candidate : m_9236_().m_6443_(LivingEntity.class,
                    m_20191_().m_82400_(HOSTILE_SCAN_RADIUS),
                    entity -> entity instanceof Enemy && isValidCombatTarget(entity))) {
                double distance = m_20280_(candidate);
                if (distance < best && m_21574_().m_148306_(candidate)) {
                    best = distance;
                    nearest = candidate;
                }
            }
            return nearest;
        }
        return null;
    }

    /** Chooses and keeps her target (target selector); the mode is re-read every check. */
    private final class CombatTargetGoal extends Goal {
        private LivingEntity candidate;
        private int scanCooldown;

        private CombatTargetGoal() {
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            if (getCombatMode() == COMBAT_PASSIVE || --scanCooldown > 0) {
                return false;
            }
            scanCooldown = 10;
            candidate = findCombatTarget();
            return candidate != null;
        }

        @Override
        public boolean m_8045_() {
            LivingEntity target = m_5448_();
            return getCombatMode() != COMBAT_PASSIVE && isValidCombatTarget(target)
                    && m_20280_(target) <= TARGET_GIVE_UP_DISTANCE * TARGET_GIVE_UP_DISTANCE;
        }

        @Override
        public void m_8056_() {
            m_6710_(candidate);
        }

        @Override
        public void m_8041_() {
            candidate = null;
            m_6710_(null);
        }
    }

    /**
     * Hand-to-hand fighting of her target while standing; the gun goal at priority 0 takes over
     * whenever she can shoot.
     */
    private final class MeleeCombatGoal extends Goal {
        private int attackCooldown;
        private int repathCooldown;

        private MeleeCombatGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = m_5448_();
            return target != null && target.m_6084_() && !isSitting() && !m_5803_() && !m_20159_();
        }

        @Override
        public void m_8056_() {
            repathCooldown = 0;
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            if (target == null) {
                return;
            }
            m_21563_().m_24960_(target, 30.0F, 30.0F);
            if (attackCooldown > 0) {
                attackCooldown--;
            }
            double reach = m_20205_() * 2.0F;
            double reachSqr = reach * reach + target.m_20205_();
            if (m_20280_(target) > reachSqr) {
                if (--repathCooldown <= 0) {
                    repathCooldown = 10;
                    m_21573_().m_5624_(target, 1.2D);
                }
                return;
            }
            m_21573_().m_26573_();
            if (attackCooldown <= 0) {
                attackCooldown = 20;
                m_6674_(InteractionHand.MAIN_HAND);
                m_7327_(target);
            }
        }
    }

    /**
     * FOLLOW: walks to her favoured player when more than 5 blocks away and stops within 2.5.
     * Shared walking is reported to humanization every 10 ticks.
     */
    private final class FollowFavoredPlayerGoal extends Goal {
        private static final double START_DISTANCE = 5.0D;
        private static final double STOP_DISTANCE = 2.5D;

        private ServerPlayer player;
        private int repathCooldown;
        private double walked;
        private int walkTicks;
        private double lastX;
        private double lastZ;

        private FollowFavoredPlayerGoal() {
            m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        private boolean free() {
            return primaryBehavior == MindPrimaryBehavior.FOLLOW && !isSitting() && !m_5803_()
                    && !m_20159_() && m_5448_() == null;
        }

        private boolean reachable(ServerPlayer candidate) {
            return candidate != null && candidate.m_6084_() && !candidate.m_5833_()
                    && candidate.m_9236_() == m_9236_();
        }

        @Override
        public boolean m_8036_() {
            if (!free()) {
                return false;
            }
            ServerPlayer candidate = favoredPlayer();
            if (!reachable(candidate) || m_20280_(candidate) <= START_DISTANCE * START_DISTANCE) {
                return false;
            }
            player = candidate;
            return true;
        }

        @Override
        public boolean m_8045_() {
            return free() && reachable(player) && m_20280_(player) > STOP_DISTANCE * STOP_DISTANCE;
        }

        @Override
        public void m_8056_() {
            repathCooldown = 0;
            walked = 0.0D;
            walkTicks = 0;
            lastX = m_20185_();
            lastZ = m_20189_();
        }

        @Override
        public void m_8041_() {
            player = null;
            m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (player == null) {
                return;
            }
            m_21563_().m_24960_(player, 10.0F, m_8132_());
            if (--repathCooldown <= 0) {
                repathCooldown = 10;
                double speed = HiveConfig.MIND_GIRL_FOLLOW_SPEED != null
                        ? HiveConfig.MIND_GIRL_FOLLOW_SPEED.get() : 1.25D;
                m_21573_().m_5624_(player, speed);
            }
            double dx = m_20185_() - lastX;
            double dz = m_20189_() - lastZ;
            lastX = m_20185_();
            lastZ = m_20189_();
            walked += Math.sqrt(dx * dx + dz * dz);
            if (++walkTicks >= 10) {
                MindHumanizationService.onWalk(HumanoidMindEntity.this, player, walked);
                walked = 0.0D;
                walkTicks = 0;
            }
        }
    }
}
