// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.player;

import java.util.Collection;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

/**
 * A player: game profile, inventory (its hands and armour are the player's equipment), abilities,
 * food data and open menu. Each tick the player picks up item entities it touches. On death it
 * drops its inventory (unless keepInventory) and stays in the level, dead.
 */
public abstract class Player extends LivingEntity {
    /** containerMenu: the open menu (the inventory menu when nothing else is open) */
    public AbstractContainerMenu f_36096_;
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = gameProfile;
        if (gameProfile.getId() != null) {
            m_20084_(gameProfile.getId());
        }
        m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_() + 1, pos.m_123343_() + 0.5D, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D);
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() {
        return m_150109_();
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** isCreative */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    /** isLocalPlayer: only the client's own player (LocalPlayer) */
    public boolean m_7578_() {
        return false;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    /** displayClientMessage: shown on the player's screen (chat, or the action bar); see ServerPlayer. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** closeContainer: back to the inventory menu. */
    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return inventory.getEquipment(slot);
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.setEquipment(slot, stack);
    }

    @Override
    public float m_20192_() {
        return switch (m_20089_()) {
            case SLEEPING, DYING -> 0.2F;
            case SWIMMING -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public double m_6049_() {
        return -0.35D;
    }

    /** Creative players shrug off damage, except /kill and the void. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35937_ && !bypassesInvulnerability(source);
    }

    /**
     * interactOn: PlayerInteractEvent.EntityInteract first (canceled: its cancellation result),
     * then the entity's own interaction (a mob's mobInteract).
     */
    public InteractionResult m_36157_(Entity entity, InteractionHand hand) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, entity);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        return entity.m_6096_(this, hand);
    }

    /**
     * attack: AttackEntityEvent first (canceled: no attack), then the target is hurt by this player
     * with the ATTACK_DAMAGE attribute (its death follows from the damage).
     */
    public void m_5706_(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target)) || target == this) {
            return;
        }
        target.m_6469_(new DamageSource("player", this), (float) m_21133_(Attributes.f_22281_));
    }

    /** drop: throws the stack (horizontally: there is no gravity) in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    /** drop(stack, dropAround, includeThrowerName): the item entity is added (or captured as a death drop). */
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrowerName) {
            item.m_32052_(m_20148_());
        }
        if (dropAround) {
            double power = Math.random() * 0.5D;
            double angle = Math.random() * Math.PI * 2.0D;
            item.m_20334_(-Math.sin(angle) * power, 0.0D, Math.cos(angle) * power);
        } else {
            Vec3 look = m_20154_();
            item.m_20334_(look.f_82479_ * 0.3D, 0.0D, look.f_82481_ * 0.3D);
        }
        if (!m_9236_().f_46443_) {
            Collection<ItemEntity> captured = captureDrops();
            if (captured != null) {
                captured.add(item);
            } else {
                m_9236_().m_7967_(item);
            }
        }
        return item;
    }

    /** Death drops: the whole inventory unless the keepInventory rule is on. */
    @Override
    protected void m_5907_() {
        if (!m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            inventory.m_36071_();
        }
    }

    /** tickDeath: a dead player stays in the level (there is no respawn screen here). */
    @Override
    protected void m_6153_() {
        f_20919_++;
    }

    /** tick: the living tick, then pickup of touched item entities (server side, while alive). */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_() && !m_5833_()) {
            for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> e instanceof ItemEntity)) {
                ((ItemEntity) entity).m_6123_(this);
            }
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("foodLevel", foodData.m_38702_());
        CompoundTag abilityTag = new CompoundTag();
        abilityTag.m_128379_("flying", abilities.f_35935_);
        abilityTag.m_128379_("instabuild", abilities.f_35937_);
        tag.m_128365_("abilities", abilityTag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (gameProfile.getId() != null) {
            m_20084_(gameProfile.getId());
        }
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        if (tag.m_128441_("foodLevel")) {
            foodData.m_38705_(tag.m_128451_("foodLevel"));
        }
        CompoundTag abilityTag = tag.m_128469_("abilities");
        abilities.f_35935_ = abilityTag.m_128471_("flying");
        abilities.f_35937_ = abilityTag.m_128471_("instabuild");
    }
}
