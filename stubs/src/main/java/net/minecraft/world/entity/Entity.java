// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.CapabilityProvider;
import net.minecraftforge.event.entity.EntityMountEvent;

/**
 * An entity: id (from a counter), UUID, type, level, position, rotation, motion, tags, Forge's
 * persistent data, custom name, vehicle and passengers, removal, and save/load. The level calls
 * {@link #m_8119_()} once per server tick while the entity is not removed, and drops removed
 * entities. There is no collision or gravity: motion moves the entity freely and decays by air
 * drag each tick.
 */
public abstract class Entity extends CapabilityProvider<Entity> implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    /** walkDistO */
    public float f_19787_;
    /** walkDist */
    public float f_19867_;
    /** fallDistance */
    public float f_19789_;
    /** xOld */
    public double f_19790_;
    /** yOld */
    public double f_19791_;
    /** zOld */
    public double f_19792_;
    /** tickCount */
    public int f_19797_;
    /** hasImpulse */
    public boolean f_19812_;
    /** xo */
    public double f_19854_;
    /** yo */
    public double f_19855_;
    /** zo */
    public double f_19856_;
    /** yRotO */
    public float f_19859_;
    /** xRotO */
    public float f_19860_;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private RemovalReason removalReason;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean silent;
    private boolean hasGlowingTag;
    private boolean invisible;
    private boolean sprinting;
    private boolean shiftKeyDown;
    private boolean swimming;
    private Pose pose = Pose.STANDING;
    private int remainingFireTicks;
    private boolean addedToWorld;
    private Collection<ItemEntity> captureDrops;
    protected final SynchedEntityData entityData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.entityData = new SynchedEntityData(this);
        m_6034_(0.0D, 0.0D, 0.0D);
        m_8097_();
    }

    /** defineSynchedData: subclasses define their synched values here (called by the constructor). */
    protected void m_8097_() {
    }

    /** getEntityData */
    public SynchedEntityData m_20088_() {
        return entityData;
    }

    // ---- identity ----

    /** getId */
    public int m_19879_() {
        return id;
    }

    /** setId (the client's copy of an entity takes the server's id) */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** getUUID */
    public UUID m_20148_() {
        return uuid;
    }

    public UUID getUUID() {
        return m_20148_();
    }

    /** setUUID */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getType */
    public EntityType<?> m_6095_() {
        return type;
    }

    /** level (the client level while the client ticks or draws a frame of it: see ClientLevel.show) */
    public Level m_9236_() {
        return net.minecraft.client.multiplayer.ClientLevel.seenFrom(level);
    }

    /** Stand-in: the level this entity is in, also while the client shows it in the client level. */
    public Level ownLevel() {
        return level;
    }

    /** setLevel: the level this entity now belongs to (changing dimension). */
    protected void m_284535_(Level level) {
        this.level = level;
    }

    /** getServer */
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    // ---- position ----

    /** position */
    public Vec3 m_20182_() {
        return position;
    }

    public Vec3 position() {
        return m_20182_();
    }

    /** blockPosition */
    public BlockPos m_20183_() {
        return blockPosition;
    }

    public BlockPos blockPosition() {
        return m_20183_();
    }

    /** getX */
    public double m_20185_() {
        return position.f_82479_;
    }

    /** getY */
    public double m_20186_() {
        return position.f_82480_;
    }

    /** getZ */
    public double m_20189_() {
        return position.f_82481_;
    }

    /** getBlockX */
    public int m_146903_() {
        return blockPosition.m_123341_();
    }

    /** getBlockY */
    public int m_146904_() {
        return blockPosition.m_123342_();
    }

    /** getBlockZ */
    public int m_146907_() {
        return blockPosition.m_123343_();
    }

    /** getEyeHeight */
    public float m_20192_() {
        return m_20206_() * 0.85F;
    }

    /** getEyeY */
    public double m_20188_() {
        return position.f_82480_ + m_20192_();
    }

    /** getEyePosition */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20188_(), m_20189_());
    }

    /** getPosition(partialTick): between the previous and the current position. */
    public Vec3 m_20318_(float partialTick) {
        return new Vec3(f_19854_ + (m_20185_() - f_19854_) * partialTick,
                f_19855_ + (m_20186_() - f_19855_) * partialTick,
                f_19856_ + (m_20189_() - f_19856_) * partialTick);
    }

    /** getBoundingBox */
    public AABB m_20191_() {
        return bb;
    }

    /** getBbWidth */
    public float m_20205_() {
        return type.m_20678_();
    }

    /** getBbHeight */
    public float m_20206_() {
        return type.m_20679_();
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.m_274561_(x, y, z);
        float halfWidth = m_20205_() / 2.0F;
        this.bb = new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + m_20206_(), z + halfWidth);
    }

    /** setPos(Vec3) */
    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** moveTo(x, y, z, yRot, xRot): places the entity, previous position and rotation included. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_146922_(yRot);
        m_146926_(xRot);
        this.f_19859_ = this.yRot;
        this.f_19860_ = this.xRot;
        m_6034_(x, y, z);
        setOldPos();
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** moveTo(x, y, z) */
    public void m_6027_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** moveTo(Vec3) */
    public void m_20219_(Vec3 pos) {
        m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** teleportTo(x, y, z) in the current level; passengers come along. */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
        for (Entity passenger : passengers) {
            m_7332_(passenger);
        }
    }

    /**
     * teleportTo(level, x, y, z, relative, yRot, xRot): coordinates and angles named in relative
     * are offsets from the current ones. Into another level the entity is copied (through its saved
     * data) into that level and this one is removed as CHANGED_DIMENSION, as Minecraft does.
     */
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        double tx = relative.contains(RelativeMovement.X) ? m_20185_() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? m_20186_() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? m_20189_() + z : z;
        float ry = relative.contains(RelativeMovement.Y_ROT) ? this.yRot + yRot : yRot;
        float rx = relative.contains(RelativeMovement.X_ROT) ? this.xRot + xRot : xRot;
        if (level == this.level) {
            m_7678_(tx, ty, tz, ry, rx);
            m_5616_(ry);
            for (Entity passenger : List.copyOf(passengers)) {
                m_7332_(passenger);
            }
            return true;
        }
        m_8127_();
        m_20153_();
        Entity copy = type.m_20615_(level);
        if (copy == null) {
            return false;
        }
        copy.m_20258_(m_20240_(new CompoundTag()));
        copy.m_7678_(tx, ty, tz, ry, rx);
        copy.m_5616_(ry);
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        level.m_7967_(copy);
        return true;
    }

    private void setOldPos() {
        this.f_19854_ = this.f_19790_ = m_20185_();
        this.f_19855_ = this.f_19791_ = m_20186_();
        this.f_19856_ = this.f_19792_ = m_20189_();
    }

    /** distanceTo */
    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** distanceToSqr(x, y, z) */
    public double m_20275_(double x, double y, double z) {
        double dx = m_20185_() - x;
        double dy = m_20186_() - y;
        double dz = m_20189_() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** distanceToSqr(entity) */
    public double m_20280_(Entity other) {
        return m_20275_(other.m_20185_(), other.m_20186_(), other.m_20189_());
    }

    /** distanceToSqr(Vec3) */
    public double m_20238_(Vec3 pos) {
        return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    // ---- rotation ----

    /** getYRot */
    public float m_146908_() {
        return yRot;
    }

    public float getYRot() {
        return m_146908_();
    }

    /** setYRot (non-finite values are ignored) */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    /** getXRot */
    public float m_146909_() {
        return xRot;
    }

    /** setXRot (non-finite values are ignored) */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    /** setYHeadRot: entities without a head ignore it. */
    public void m_5616_(float yHeadRot) {
    }

    /** getLookAngle: the unit view vector from pitch and yaw. */
    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180F);
        float yaw = -yRot * ((float) Math.PI / 180F);
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 getLookAngle() {
        return m_20154_();
    }

    // ---- motion ----

    /** getDeltaMovement */
    public Vec3 m_20184_() {
        return deltaMovement;
    }

    /** setDeltaMovement */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    /** setDeltaMovement(x, y, z) */
    public void m_20334_(double x, double y, double z) {
        m_20256_(new Vec3(x, y, z));
    }

    /**
     * move: shifts the entity by the offset (no collision) and counts the distance walked. Moving
     * down into a block that is not air lands on it: the block's updateEntityAfterFallOn runs. The
     * entity is then on the ground when a colliding block lies just under its feet.
     */
    public void m_6478_(MoverType type, Vec3 offset) {
        if (offset.m_82556_() == 0.0D) {
            return;
        }
        m_6034_(m_20185_() + offset.f_82479_, m_20186_() + offset.f_82480_, m_20189_() + offset.f_82481_);
        f_19867_ += (float) Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_) * 0.6F;
        if (offset.f_82480_ < 0.0D && level != null) {
            BlockState on = level.m_8055_(m_20183_());
            if (!on.m_60795_()) {
                on.m_60734_().m_5548_(level, this);
            }
        }
        onGround = standsOnBlock();
    }

    /** A colliding block lies within 0.001 under the feet, and the entity rides nothing. */
    private boolean standsOnBlock() {
        return vehicle == null && level != null
                && !level.m_45756_(this, new AABB(bb.f_82288_, bb.f_82289_ - 1.0E-3D, bb.f_82290_, bb.f_82291_, bb.f_82289_, bb.f_82293_));
    }

    /** onGround */
    public boolean m_20096_() {
        return onGround;
    }

    /** setOnGround */
    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    /** isNoGravity */
    public boolean m_20068_() {
        return noGravity;
    }

    /** setNoGravity */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** isInWater: the block at the entity's feet holds a fluid. */
    public boolean m_20069_() {
        return level != null && !level.m_6425_(blockPosition).m_76178_();
    }

    // ---- tick ----

    /**
     * tick: previous position and rotation are kept, tickCount advances, fire burns down, the
     * motion is applied (not for passengers, which are placed on their vehicle) and decays; the
     * ground is checked as move checks it, whether the entity moved or not (a teleport included).
     */
    public void m_8119_() {
        m_6075_();
        if (vehicle == null && deltaMovement.m_82556_() > 0.0D) {
            m_6478_(MoverType.SELF, deltaMovement);
            Vec3 decayed = deltaMovement.m_82490_(0.91D);
            deltaMovement = decayed.m_82556_() < 1.0E-8D ? Vec3.f_82478_ : decayed;
        }
        onGround = standsOnBlock();
        if (vehicle != null) {
            if (vehicle.m_213877_()) {
                m_8127_();
            } else {
                vehicle.m_7332_(this);
            }
        }
        for (Entity passenger : List.copyOf(passengers)) {
            m_7332_(passenger);
        }
    }

    /**
     * Stand-in: what the client's copy of this entity makes on the client's tick, its client-side
     * effects (particles); nothing by default. The client calls it while this entity shows the
     * client level (ClientLevel.show), after the server's tick.
     */
    public void clientTick() {
    }

    /** baseTick */
    public void m_6075_() {
        this.f_19787_ = this.f_19867_;
        this.f_19860_ = this.xRot;
        this.f_19859_ = this.yRot;
        setOldPos();
        this.f_19797_++;
        if (remainingFireTicks > 0) {
            remainingFireTicks--;
        }
    }

    // ---- tags, persistent data, name ----

    /** getTags */
    public Set<String> m_19880_() {
        return tags;
    }

    /** addTag: false when present already or when 1024 tags are held. */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean addTag(String tag) {
        return m_20049_(tag);
    }

    /** removeTag */
    public boolean m_20137_(String tag) {
        return tags.remove(tag);
    }

    /** Forge's per-entity data, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** setCustomName (null clears) */
    public void m_6593_(Component name) {
        this.customName = name;
    }

    /** hasCustomName */
    public boolean m_8077_() {
        return customName != null;
    }

    /** shouldShowName: a custom name set visible. */
    public boolean m_6052_() {
        return customNameVisible && m_8077_();
    }

    /** setCustomNameVisible */
    public void m_20340_(boolean visible) {
        this.customNameVisible = visible;
    }

    /** getName: the custom name, else the type's name. */
    public Component m_7755_() {
        return customName != null ? customName : Component.m_237115_(type.m_20675_());
    }

    /** getDisplayName */
    public Component m_5446_() {
        return m_7755_();
    }

    // ---- flags ----

    /** setInvulnerable */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** isInvulnerableTo: removed entities, and invulnerable ones except to /kill and the void. */
    public boolean m_6673_(DamageSource source) {
        return m_213877_() || invulnerable && !bypassesInvulnerability(source);
    }

    protected static boolean bypassesInvulnerability(DamageSource source) {
        return "genericKill".equals(source.m_19385_()) || "outOfWorld".equals(source.m_19385_());
    }

    /** setSilent */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    /** setGlowingTag */
    public void m_146915_(boolean glowing) {
        this.hasGlowingTag = glowing;
    }

    /** isCurrentlyGlowing */
    public boolean m_142038_() {
        return hasGlowingTag;
    }

    /** isInvisible */
    public boolean m_20145_() {
        return invisible;
    }

    /** setInvisible */
    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /** isInvisibleTo: spectators see everything. */
    public boolean m_20177_(Player player) {
        return !player.m_5833_() && m_20145_();
    }

    /** isSprinting */
    public boolean m_20142_() {
        return sprinting;
    }

    /** setSprinting */
    public void m_6858_(boolean sprinting) {
        this.sprinting = sprinting;
    }

    /** isShiftKeyDown */
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    /** setShiftKeyDown */
    public void m_20260_(boolean down) {
        this.shiftKeyDown = down;
    }

    /** isCrouching */
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    /** setSwimming */
    public void m_20282_(boolean swimming) {
        this.swimming = swimming;
    }

    /** getPose */
    public Pose m_20089_() {
        return pose;
    }

    /** setPose */
    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** isOnFire */
    public boolean m_6060_() {
        return remainingFireTicks > 0;
    }

    /** setSecondsOnFire */
    public void m_20254_(int seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, seconds * 20);
    }

    /** isSpectator */
    public boolean m_5833_() {
        return false;
    }

    /** isAttackable */
    public boolean m_6097_() {
        return true;
    }

    /** isAlive */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** hurt: plain entities take no damage. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    /** kill */
    public void m_6074_() {
        m_142687_(RemovalReason.KILLED);
    }

    /** thunderHit: a lightning bolt struck this entity. */
    public void m_8038_(ServerLevel level, LightningBolt bolt) {
        m_20254_(8);
        m_6469_(new DamageSource("lightningBolt", bolt), 5.0F);
    }

    // ---- interaction, permissions, messages ----

    /** interact: what a player's use on this entity does; nothing for plain entities. */
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** getPermissionLevel */
    protected int m_8088_() {
        return 0;
    }

    /** hasPermissions */
    public boolean m_20310_(int level) {
        return m_8088_() >= level;
    }

    /** sendSystemMessage: plain entities ignore messages. */
    @Override
    public void m_213846_(Component message) {
    }

    /** acceptsSuccess: command feedback to a plain entity is dropped. */
    @Override
    public boolean m_6999_() {
        return false;
    }

    /** acceptsFailure */
    @Override
    public boolean m_7028_() {
        return false;
    }

    /** createCommandSourceStack: commands run as this entity, here, with its permission level. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel serverLevel ? serverLevel : null,
                m_8088_(), m_7755_().getString(), m_5446_(), m_20194_(), this);
    }

    // ---- riding ----

    /** getVehicle */
    public Entity m_20202_() {
        return vehicle;
    }

    /** isPassenger */
    public boolean m_20159_() {
        return vehicle != null;
    }

    /** isVehicle */
    public boolean m_20160_() {
        return !passengers.isEmpty();
    }

    /** getPassengers */
    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    /** getFirstPassenger */
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** hasPassenger */
    public boolean m_20363_(Entity entity) {
        return passengers.contains(entity);
    }

    /**
     * startRiding: refused for the current vehicle, for a vehicle riding this entity, and when a
     * listener cancels the EntityMountEvent; leaves any previous vehicle first.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || vehicle == this || vehicle.m_213877_()) {
            return false;
        }
        for (Entity up = vehicle.vehicle; up != null; up = up.vehicle) {
            if (up == this) {
                return false;
            }
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true))) {
            return false;
        }
        if (m_20159_()) {
            m_8127_();
            if (m_20159_()) {
                return false;
            }
        }
        m_20124_(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        vehicle.m_7332_(this);
        return true;
    }

    /** stopRiding: leaves the vehicle unless a listener cancels the dismount EntityMountEvent. */
    public void m_8127_() {
        if (vehicle == null) {
            return;
        }
        Entity old = vehicle;
        if (MinecraftForge.EVENT_BUS.post(new EntityMountEvent(this, old, level, false))) {
            return;
        }
        vehicle = null;
        old.passengers.remove(this);
    }

    /** ejectPassengers */
    public void m_20153_() {
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    /** positionRider: seats the passenger on top of this entity. */
    protected void m_7332_(Entity passenger) {
        if (!m_20363_(passenger)) {
            return;
        }
        passenger.m_6034_(m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_(), m_20189_());
    }

    /** getPassengersRidingOffset */
    public double m_6048_() {
        return m_20206_() * 0.75D;
    }

    /** getMyRidingOffset */
    public double m_6049_() {
        return 0.0D;
    }

    // ---- removal ----

    /** isRemoved */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** getRemovalReason */
    public RemovalReason m_146911_() {
        return removalReason;
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** remove: marks the entity removed and invalidates its capabilities (Forge). */
    public void m_142687_(RemovalReason reason) {
        m_142467_(reason);
        invalidateCaps();
    }

    /** setRemoved: the first reason sticks; riders get off (and a destroyed entity gets off its vehicle). */
    public void m_142467_(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.m_146965_()) {
            m_8127_();
        }
        for (Entity passenger : List.copyOf(passengers)) {
            passenger.m_8127_();
        }
    }

    /** Forge: whether the entity is in its level's entity list (the level sets it). */
    public boolean isAddedToWorld() {
        return addedToWorld;
    }

    /** Forge: called by the level when it adds the entity. */
    public void onAddedToWorld() {
        addedToWorld = true;
    }

    /** Forge: called by the level when it drops the entity. */
    public void onRemovedFromWorld() {
        addedToWorld = false;
    }

    // ---- drops ----

    /** spawnAtLocation: drops the stack here as an item entity (collected instead while capturing drops). */
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || level == null || level.f_46443_) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        item.m_32060_();
        if (captureDrops != null) {
            captureDrops.add(item);
        } else {
            level.m_7967_(item);
        }
        return item;
    }

    /** Forge captureDrops(): the drops being collected, null when not collecting. */
    public Collection<ItemEntity> captureDrops() {
        return captureDrops;
    }

    /** Forge captureDrops: starts (non-null) or ends (null) collecting drops; returns the previous collection. */
    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> previous = captureDrops;
        captureDrops = value;
        return previous;
    }

    // ---- save / load ----

    /** save: writes "id" and the data; false for passengers and entities removed for good. */
    public boolean m_20223_(CompoundTag tag) {
        if (m_20159_()) {
            return false;
        }
        if (removalReason != null && !removalReason.m_146966_()) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(type);
        if (id == null || BuiltInRegistries.f_256780_.m_7745_(id) != type) {
            return false;
        }
        tag.m_128359_("id", id.toString());
        m_20240_(tag);
        return true;
    }

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", vector(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", vector(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        CompoundTag rotation = new CompoundTag();
        rotation.m_128347_("Yaw", yRot);
        rotation.m_128347_("Pitch", xRot);
        tag.m_128365_("Rotation", rotation);
        tag.m_128347_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) {
            tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        }
        if (customNameVisible) {
            tag.m_128379_("CustomNameVisible", true);
        }
        if (silent) {
            tag.m_128379_("Silent", true);
        }
        if (noGravity) {
            tag.m_128379_("NoGravity", true);
        }
        if (hasGlowingTag) {
            tag.m_128379_("Glowing", true);
        }
        if (invisible) {
            tag.m_128379_("Invisible", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(StringTag.m_129297_(t));
            }
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) {
            tag.m_128365_("ForgeData", persistentData.m_6426_());
        }
        m_7380_(tag);
        return tag;
    }

    public void saveWithoutId(CompoundTag tag) {
        m_20240_(tag);
    }

    /** load: reads what saveWithoutId wrote, then the subclass data. */
    public void m_20258_(CompoundTag tag) {
        CompoundTag pos = tag.m_128469_("Pos");
        CompoundTag motion = tag.m_128469_("Motion");
        CompoundTag rotation = tag.m_128469_("Rotation");
        m_20334_(motion.m_128459_("X"), motion.m_128459_("Y"), motion.m_128459_("Z"));
        m_146922_((float) rotation.m_128459_("Yaw"));
        m_146926_((float) rotation.m_128459_("Pitch"));
        this.f_19859_ = yRot;
        this.f_19860_ = xRot;
        m_5616_(yRot);
        m_6034_(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"));
        setOldPos();
        this.f_19789_ = (float) tag.m_128459_("FallDistance");
        this.remainingFireTicks = tag.m_128451_("Fire");
        this.onGround = tag.m_128471_("OnGround");
        this.invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) {
            this.uuid = tag.m_128342_("UUID");
        }
        this.customName = tag.m_128441_("CustomName") ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        this.customNameVisible = tag.m_128471_("CustomNameVisible");
        this.silent = tag.m_128471_("Silent");
        this.noGravity = tag.m_128471_("NoGravity");
        this.hasGlowingTag = tag.m_128471_("Glowing");
        this.invisible = tag.m_128471_("Invisible");
        if (tag.m_128441_("Tags")) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size() && i < 1024; i++) {
                tags.add(list.m_128778_(i));
            }
        }
        if (tag.m_128441_("ForgeData")) {
            persistentData = tag.m_128469_("ForgeData").m_6426_();
        }
        m_7378_(tag);
    }

    public void load(CompoundTag tag) {
        m_20258_(tag);
    }

    /** addAdditionalSaveData: subclasses write their own data (and call super). */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData: subclasses read their own data (and call super). */
    protected void m_7378_(CompoundTag tag) {
    }

    private static CompoundTag vector(double x, double y, double z) {
        CompoundTag out = new CompoundTag();
        out.m_128347_("X", x);
        out.m_128347_("Y", y);
        out.m_128347_("Z", z);
        return out;
    }

    @Override
    public String toString() {
        String name = getClass().getSimpleName();
        return String.format(Locale.ROOT, "%s['%s'/%d, x=%.2f, y=%.2f, z=%.2f]", name,
                m_7755_().getString(), id, m_20185_(), m_20186_(), m_20189_());
    }

    public static enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        /** shouldDestroy */
        public boolean m_146965_() {
            return destroy;
        }

        /** shouldSave */
        public boolean m_146966_() {
            return save;
        }
    }
}
