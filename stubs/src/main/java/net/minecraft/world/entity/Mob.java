// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

import java.util.EnumMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

/**
 * A mob: goal and target selectors, a target, navigation, look and move controls, sensing, drop
 * chances and persistence. registerGoals() is called by the constructor (server side), as in
 * Minecraft. Each server tick, unless NoAI is set, the AI runs: sensing, the selectors (a full
 * selector tick every other tick of the mob's own, whatever its id; only every-tick goals
 * between), navigation, move control, look control. With NoAI the mob still ticks (timers,
 * effects, motion) but does not think or walk.
 */
public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private final EnumMap<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.navigation = m_6037_(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            dropChances.put(slot, 0.085F);
        }
        if (level != null && !level.f_46443_) {
            m_8099_();
        }
    }

    /** createMobAttributes */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    /** registerGoals: subclasses add their goals here (called by the constructor). */
    protected void m_8099_() {
    }

    /** createNavigation */
    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    // ---- AI ----

    @Override
    protected void m_6140_() {
        if (noAi) {
            return;
        }
        sensing.m_26789_();
        if (f_19797_ % 2 != 0 && f_19797_ > 1) {
            f_21346_.m_186081_(false);
            f_21345_.m_186081_(false);
        } else {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        }
        navigation.m_7638_();
        moveControl.m_8126_();
        lookControl.m_8128_();
    }

    /** getNavigation */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getLookControl */
    public LookControl m_21563_() {
        return lookControl;
    }

    public LookControl getLookControl() {
        return m_21563_();
    }

    /** getMoveControl */
    public MoveControl m_21566_() {
        return moveControl;
    }

    /** getSensing */
    public Sensing m_21574_() {
        return sensing;
    }

    /** getTarget */
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget: LivingChangeTargetEvent may replace the new target or cancel the change. */
    public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target,
                LivingChangeTargetEvent.LivingTargetType.MOB_TARGET);
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            this.target = event.getNewTarget();
        }
    }

    /** setNoAi */
    public void m_21557_(boolean noAi) {
        this.noAi = noAi;
    }

    /** isNoAi */
    public boolean m_21525_() {
        return noAi;
    }

    /** getMaxHeadXRot */
    public int m_8132_() {
        return 40;
    }

    /** getMaxHeadYRot */
    public int m_8085_() {
        return 75;
    }

    /** isLeashed: leads are not simulated. */
    public boolean m_21523_() {
        return false;
    }

    /** setPersistenceRequired */
    public void m_21530_() {
        this.persistenceRequired = true;
    }

    /** removeWhenFarAway: whether the mob may despawn far from players (despawning is not simulated). */
    public boolean m_6785_(double distanceToClosestPlayer) {
        return true;
    }

    /** doHurtTarget: deals the ATTACK_DAMAGE attribute (0 without it) as a "mob" damage source. */
    @Override
    public boolean m_7327_(Entity target) {
        AttributeInstance damage = m_21051_(Attributes.f_22281_);
        return target.m_6469_(new DamageSource("mob", this), damage == null ? 0.0F : (float) damage.m_22135_());
    }

    // ---- interaction ----

    @Override
    public final InteractionResult m_6096_(Player player, InteractionHand hand) {
        return m_6084_() ? m_6071_(player, hand) : InteractionResult.PASS;
    }

    /** mobInteract: what a player's use on this mob does. */
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    // ---- drops ----

    /** setDropChance: above 1 the slot's item always drops, at 0 never. */
    public void m_21409_(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    @Override
    protected void m_5907_() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            float chance = dropChances.get(slot);
            if (!stack.m_41619_() && (chance > 1.0F || Math.random() < chance)) {
                m_19983_(stack);
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    // ---- save / load ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag equipment = new ListTag();
        CompoundTag chances = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            CompoundTag entry = stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag());
            entry.m_128359_("Slot", slot.name());
            equipment.add(entry);
            chances.m_128347_(slot.name(), dropChances.get(slot));
        }
        tag.m_128365_("Equipment", equipment);
        tag.m_128365_("DropChances", chances);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        if (noAi) {
            tag.m_128379_("NoAI", true);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Equipment")) {
            ListTag equipment = tag.m_128437_("Equipment", 10);
            for (int i = 0; i < equipment.size(); i++) {
                CompoundTag entry = equipment.m_128728_(i);
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    if (slot.name().equals(entry.m_128461_("Slot"))) {
                        m_8061_(slot, ItemStack.m_41712_(entry));
                    }
                }
            }
        }
        if (tag.m_128441_("DropChances")) {
            CompoundTag chances = tag.m_128469_("DropChances");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (chances.m_128441_(slot.name())) {
                    dropChances.put(slot, (float) chances.m_128459_(slot.name()));
                }
            }
        }
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        noAi = tag.m_128471_("NoAI");
    }
}
