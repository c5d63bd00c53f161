// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fluids.FluidType;

/**
 * A living entity: health and max health (MAX_HEALTH attribute), attributes from its type's
 * supplier, effects applied (applyEffectTick) and counted down each tick, equipment, damage with
 * Forge's events and death with drops, sleeping, item use, arm swing and walk animation.
 *
 * <p>Damage ({@link #m_6469_}): invulnerable targets and the dead take none; a hit within 10 ticks
 * of the last only deals what exceeds it. LivingHurtEvent (cancelable, amount changeable) is
 * posted, armor and absorption reduce the amount, LivingDamageEvent (same) is posted, then health
 * drops. At zero health the entity dies: LivingDeathEvent (canceling keeps it alive at zero),
 * drops posted as LivingDropsEvent (canceling drops nothing), and 20 ticks later it is removed as
 * KILLED.
 */
public abstract class LivingEntity extends Entity {
    /** yBodyRot */
    public float f_20883_;
    /** yBodyRotO */
    public float f_20884_;
    /** yHeadRot */
    public float f_20885_;
    /** yHeadRotO */
    public float f_20886_;
    /** xxa: sideways input */
    public float f_20900_;
    /** zza: forward input */
    public float f_20902_;
    /** jumping: the jump input */
    protected boolean f_20899_;
    /** swinging */
    public boolean f_20911_;
    /** swingingArm */
    public InteractionHand f_20912_;
    /** swingTime */
    public int f_20913_;
    /** hurtTime */
    public int f_20916_;
    /** hurtDuration */
    public int f_20917_;
    /** deathTime */
    public int f_20919_;
    /** oAttackAnim */
    public float f_20920_;
    /** attackAnim */
    public float f_20921_;
    /** walkAnimation */
    public final WalkAnimationState f_267362_ = new WalkAnimationState();

    private static final int SWING_DURATION = 6;

    private final Map<Attribute, AttributeInstance> attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorptionAmount;
    private float lastHurt;
    private int invulnerableTime;
    protected boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByPlayerTime;
    private BlockPos sleepingPos;
    protected ItemStack useItem = ItemStack.f_41583_;
    protected int useItemRemaining;
    private boolean effectsDirty;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.m_22297_(type);
        this.attributes = (supplier != null ? supplier : m_21183_().m_22265_()).createInstances();
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
        }
        this.f_20885_ = m_146908_();
        this.f_20883_ = m_146908_();
    }

    /** createLivingAttributes */
    public static AttributeSupplier.Builder m_21183_() {
        return AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_)
                .m_22266_(Attributes.KNOCKBACK_RESISTANCE)
                .m_22266_(Attributes.f_22279_)
                .m_22266_(Attributes.f_22284_);
    }

    // ---- attributes and health ----

    /** getAttribute: null when this entity does not have the attribute. */
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.get(attribute);
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return m_21051_(attribute);
    }

    /** getAttributeValue: fails for an attribute the entity does not have. */
    public double m_21133_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22135_();
    }

    /** getHealth */
    public float m_21223_() {
        return health;
    }

    /** setHealth: clamped to 0..max health. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    /** getMaxHealth */
    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** heal: only the living heal. */
    public void m_5634_(float amount) {
        if (m_21223_() > 0.0F) {
            m_21153_(m_21223_() + amount);
        }
    }

    /** isDeadOrDying */
    public boolean m_21224_() {
        return m_21223_() <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && m_21223_() > 0.0F;
    }

    /** getAbsorptionAmount */
    public float m_6103_() {
        return absorptionAmount;
    }

    /** setAbsorptionAmount */
    public void m_7911_(float amount) {
        this.absorptionAmount = Math.max(0.0F, amount);
    }

    /** getArmorValue: the ARMOR attribute, rounded down. */
    public int m_21230_() {
        AttributeInstance armor = attributes.get(Attributes.f_22284_);
        return armor == null ? 0 : (int) Math.floor(armor.m_22135_());
    }

    // ---- effects ----

    /** addEffect(effect): {@link #m_147207_} with no source. */
    public boolean m_7292_(MobEffectInstance effect) {
        return m_147207_(effect, null);
    }

    /** addEffect(effect, source): adds the effect or strengthens/extends the one already active. */
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance current = activeEffects.get(effect.m_19544_());
        if (current == null) {
            activeEffects.put(effect.m_19544_(), effect);
            effectsDirty = true;
            updateInvisibilityStatus();
            return true;
        }
        if (current.m_19558_(effect)) {
            effectsDirty = true;
            return true;
        }
        return false;
    }

    /** forceAddEffect: puts the effect in place of the active one, as the client does on an effect update. */
    public void m_147215_(MobEffectInstance effect, Entity source) {
        activeEffects.put(effect.m_19544_(), effect);
        effectsDirty = true;
        updateInvisibilityStatus();
    }

    /** getActiveEffects */
    public Collection<MobEffectInstance> m_21220_() {
        return Collections.unmodifiableCollection(activeEffects.values());
    }

    /** hasEffect */
    public boolean m_21023_(MobEffect effect) {
        return activeEffects.containsKey(effect);
    }

    /** removeEffect */
    public boolean m_21195_(MobEffect effect) {
        if (activeEffects.remove(effect) == null) {
            return false;
        }
        effectsDirty = true;
        updateInvisibilityStatus();
        return true;
    }

    private void tickEffects() {
        for (MobEffectInstance effect : List.copyOf(activeEffects.values())) {
            effect.m_19544_().m_6742_(this, effect.m_19564_());
        }
        boolean removed = activeEffects.values().removeIf(effect -> !effect.m_19552_());
        if (removed || effectsDirty) {
            effectsDirty = false;
            updateInvisibilityStatus();
        }
    }

    /** As Minecraft: the invisibility flag follows the INVISIBILITY effect whenever effects change. */
    private void updateInvisibilityStatus() {
        m_6842_(m_21023_(MobEffects.f_19609_));
    }

    // ---- equipment ----

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    /** getItemInHand */
    public ItemStack m_21120_(net.minecraft.world.InteractionHand hand) {
        return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /** getMainHandItem */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getMainArm */
    public HumanoidArm m_5737_() {
        return HumanoidArm.RIGHT;
    }

    // ---- damage and death ----

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) {
            return false;
        }
        if (m_5803_()) {
            m_5796_();
        }
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            m_6475_(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living && attacker != this) {
            m_6703_(living);
            if (attacker instanceof Player) {
                lastHurtByPlayerTime = 100;
            }
        }
        if (m_21224_()) {
            m_6667_(source);
        }
        return true;
    }

    /** actuallyHurt */
    protected void m_6475_(DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) {
            return;
        }
        amount = hurt.getAmount();
        if (amount <= 0.0F) {
            return;
        }
        amount = m_21161_(source, amount);
        float afterAbsorption = Math.max(amount - absorptionAmount, 0.0F);
        m_7911_(absorptionAmount - (amount - afterAbsorption));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, afterAbsorption);
        if (MinecraftForge.EVENT_BUS.post(damage)) {
            return;
        }
        amount = damage.getAmount();
        if (amount != 0.0F) {
            m_21153_(m_21223_() - amount);
        }
    }

    /** getDamageAfterArmorAbsorb: armor lowers the amount after LivingHurtEvent. */
    protected float m_21161_(DamageSource source, float amount) {
        float armor = m_21230_();
        if (armor > 0.0F && !bypassesInvulnerability(source)) {
            float reduction = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / 2.0F));
            amount = amount * (1.0F - reduction / 25.0F);
        }
        return amount;
    }

    /** kill: a generic kill that passes invulnerability. */
    @Override
    public void m_6074_() {
        m_6469_(new DamageSource("genericKill"), Float.MAX_VALUE);
    }

    /** getLastHurtByMob */
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** setLastHurtByMob */
    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }

    /** doHurtTarget: a plain living entity does not attack. */
    public boolean m_7327_(Entity target) {
        return false;
    }

    /** die: LivingDeathEvent (canceled: nothing happens), then the drops. */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            return;
        }
        if (m_213877_() || dead) {
            return;
        }
        dead = true;
        if (!m_9236_().f_46443_) {
            m_6668_(source);
        }
        m_20124_(Pose.DYING);
    }

    /** dropAllDeathLoot: equipment and the like, collected and posted as LivingDropsEvent. */
    protected void m_6668_(DamageSource source) {
        captureDrops(new ArrayList<>());
        m_5907_();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, lastHurtByPlayerTime > 0))) {
            for (ItemEntity drop : drops) {
                m_9236_().m_7967_(drop);
            }
        }
    }

    /** dropEquipment: what this kind of entity drops on death (nothing by default). */
    protected void m_5907_() {
    }

    /** tickDeath: removed as KILLED 20 ticks after dying. */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    // ---- sleeping ----

    /** isSleeping */
    public boolean m_5803_() {
        return sleepingPos != null;
    }

    /** getSleepingPos */
    public Optional<BlockPos> m_21257_() {
        return Optional.ofNullable(sleepingPos);
    }

    /** startSleeping: lies down on the bed block (leaving any vehicle). */
    public void m_5802_(BlockPos pos) {
        if (m_20159_()) {
            m_8127_();
        }
        m_20124_(Pose.SLEEPING);
        m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.6875D, pos.m_123343_() + 0.5D);
        sleepingPos = pos.m_7949_();
        m_20256_(Vec3.f_82478_);
        f_19812_ = true;
    }

    /** stopSleeping */
    public void m_5796_() {
        sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    /** getBedOrientation: the facing of the bed slept in, null when not sleeping in a bed. */
    public Direction m_21259_() {
        if (sleepingPos == null) {
            return null;
        }
        BlockState state = m_9236_().m_8055_(sleepingPos);
        return state.m_60734_() instanceof BedBlock ? state.m_61143_(BedBlock.f_54117_) : null;
    }

    // ---- item use and swing ----

    /** isUsingItem */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** getUseItem */
    public ItemStack m_21211_() {
        return useItem;
    }

    /** getUseItemRemainingTicks */
    public int m_21212_() {
        return useItemRemaining;
    }

    /** stopUsingItem */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** swing: starts the arm swing animation (restarting a swing past its middle). */
    public void m_6674_(InteractionHand hand) {
        if (!f_20911_ || f_20913_ >= SWING_DURATION / 2 || f_20913_ < 0) {
            f_20913_ = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    private void updateSwingTime() {
        if (f_20911_) {
            f_20913_++;
            if (f_20913_ >= SWING_DURATION) {
                f_20913_ = 0;
                f_20911_ = false;
            }
        } else {
            f_20913_ = 0;
        }
        f_20921_ = (float) f_20913_ / SWING_DURATION;
    }

    // ---- senses and misc ----

    /** hasLineOfSight: same level, within 128 blocks, no block between the eyes. */
    public boolean m_142582_(Entity entity) {
        if (entity.m_9236_() != m_9236_()) {
            return false;
        }
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        if (to.m_82554_(from) > 128.0D) {
            return false;
        }
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    /** isFallFlying: elytra flight is not simulated. */
    public boolean m_21255_() {
        return false;
    }

    /** canBreatheUnderwater */
    public boolean m_6040_() {
        return false;
    }

    /** Forge: whether this entity drowns in the fluid type (water: unless it breathes under water). */
    public boolean canDrownInFluidType(FluidType type) {
        return type == ForgeMod.WATER_TYPE.get() && !m_6040_();
    }

    // ---- tick ----

    /**
     * tick: the entity tick (motion), then effects, hurt/death timers, swing, item use and (for
     * mobs, server side) the AI; finally the walk animation and body rotation follow the movement.
     */
    @Override
    public void m_8119_() {
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        f_20920_ = f_20921_;
        double startX = m_20185_();
        double startZ = m_20189_();
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            tickEffects();
        }
        if (f_20916_ > 0) {
            f_20916_--;
        }
        if (invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        }
        if (m_21224_()) {
            m_6153_();
        }
        updateSwingTime();
        if (m_6117_() && --useItemRemaining <= 0) {
            m_5810_();
        }
        if (!m_21224_() && !m_9236_().f_46443_) {
            m_6140_();
        }
        double dx = m_20185_() - startX;
        double dz = m_20189_() - startZ;
        float moved = (float) Math.sqrt(dx * dx + dz * dz);
        f_267362_.m_267566_(Math.min(moved * 4.0F, 1.0F), 0.4F);
        if (moved > 0.0025F) {
            f_20883_ = m_146908_();
        }
    }

    /** serverAiStep: the AI of mobs (nothing for other living entities). */
    protected void m_6140_() {
    }

    // ---- save / load ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128347_("Health", health);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        tag.m_128347_("AbsorptionAmount", absorptionAmount);
        ListTag attributeList = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Name", instance.m_22099_().m_22087_());
            entry.m_128347_("Base", instance.m_22115_());
            attributeList.add(entry);
        }
        tag.m_128365_("Attributes", attributeList);
        if (!activeEffects.isEmpty()) {
            ListTag effects = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) {
                effects.add(effect.m_19555_(new CompoundTag()));
            }
            tag.m_128365_("ActiveEffects", effects);
        }
        if (sleepingPos != null) {
            tag.m_128405_("SleepingX", sleepingPos.m_123341_());
            tag.m_128405_("SleepingY", sleepingPos.m_123342_());
            tag.m_128405_("SleepingZ", sleepingPos.m_123343_());
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        absorptionAmount = (float) tag.m_128459_("AbsorptionAmount");
        if (tag.m_128441_("Attributes")) {
            ListTag attributeList = tag.m_128437_("Attributes", 10);
            for (int i = 0; i < attributeList.size(); i++) {
                CompoundTag entry = attributeList.m_128728_(i);
                for (AttributeInstance instance : attributes.values()) {
                    if (instance.m_22099_().m_22087_().equals(entry.m_128461_("Name"))) {
                        instance.m_22100_(entry.m_128459_("Base"));
                    }
                }
            }
        }
        if (tag.m_128441_("ActiveEffects")) {
            activeEffects.clear();
            ListTag effects = tag.m_128437_("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.m_19560_(effects.m_128728_(i));
                if (effect != null) {
                    activeEffects.put(effect.m_19544_(), effect);
                }
            }
            effectsDirty = true;
        }
        if (tag.m_128441_("Health")) {
            m_21153_((float) tag.m_128459_("Health"));
        }
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
        if (tag.m_128441_("SleepingX")) {
            sleepingPos = new BlockPos(tag.m_128451_("SleepingX"), tag.m_128451_("SleepingY"), tag.m_128451_("SleepingZ"));
            m_20124_(Pose.SLEEPING);
        }
    }
}
