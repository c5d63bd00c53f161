/*
 * Lets a player steer certain "spore" namespace mobs by hand, with the server deciding who rides
 * and clients getting a mirror of that state. A right-click records the rider in ACTIVE_RIDERS,
 * saves the mob's earlier AI flag, tags the mob and seats the player. After that, each server tick
 * of the vehicle turns the rider's movement input into motion. Dismount events and failed per-tick
 * checks both end in clearMount, which restores the AI flag and tells tracking clients. Seat
 * placement uses the type's SeatProfile, or a head height while a fresh humanoid head-seat request
 * is on record. Mounted skills are gated by a per-mount cooldown in game ticks and either fire the
 * mob's ranged attack at the target nearest the look ray or, for stahl, drive the mob forward and
 * strike what is near.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.forge.EntityTickEvent;
import com.sx.sporeaimod.mixin.LivingEntityInputAccessor;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityMountEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeRideManager {
    /**
     * Marks a mob as player-driven; if the mob still carries it with no ACTIVE_RIDERS entry,
     * onVehicleTick removes it and turns the mob's AI back on.
     */
    private static final String MOUNT_TAG = "spore_ai_player_mount";
    /**
     * Keys are registry paths that count only in the "spore" namespace, and a type absent here
     * cannot be ridden by hand. topClearance lifts the rider above the top of the bounding box.
     * foreAftRatio scales the vehicle's m_20205_ value along its facing, so a value of 4 with
     * -0.08 gives -0.32, which puts the seat 0.32 blocks behind the center. travelType selects the
     * movement model in onVehicleTick.
     */
    private static final Map<String, SeatProfile> SEATS = Map.ofEntries(
            Map.entry("sieger", new SeatProfile(0.06, -0.08, TravelType.LAND)),
            Map.entry("howitzer", new SeatProfile(0.10, -0.10, TravelType.LAND)),
            Map.entry("stahl", new SeatProfile(0.06, -0.08, TravelType.LAND)),
            Map.entry("hohlfresser", new SeatProfile(0.08, -0.12, TravelType.LAND)),
            Map.entry("gazenbreacher", new SeatProfile(0.08, -0.10, TravelType.WATER)),
            Map.entry("kraken", new SeatProfile(0.12, -0.18, TravelType.WATER)),
            Map.entry("leviathan", new SeatProfile(0.10, -0.16, TravelType.WATER)),
            Map.entry("hindenburg", new SeatProfile(0.14, -0.12, TravelType.AIR)),
            Map.entry("verfall", new SeatProfile(0.12, -0.14, TravelType.AIR))
    );
    /**
     * A bonded player who is not the manual rider cannot mount these types; grakensenker is listed
     * here but not in SEATS, so it can be blocked yet never steered.
     */
    private static final Set<String> KRAKEN_IDS = Set.of("kraken", "grakensenker");
    /**
     * Server-side map from vehicle UUID to rider UUID; an entry here is what makes onVehicleTick
     * drive the mob.
     */
    private static final Map<UUID, UUID> ACTIVE_RIDERS = new ConcurrentHashMap<>();
    /**
     * Holds the AI flag the mob had before the ride so clearMount can restore it; a missing entry
     * restores false.
     */
    private static final Map<UUID, Boolean> PREVIOUS_NO_AI = new ConcurrentHashMap<>();
    /**
     * Client-side mirror keyed by network entity ids and filled by handleClientMountSync;
     * isManualRider reads it only on the client side.
     */
    private static final Map<Integer, Integer> CLIENT_RIDERS = new ConcurrentHashMap<>();
    // Riders being dismounted by the server itself; their dismount must not be cancelled.
    private static final Set<UUID> FORCED_DISMOUNTS = ConcurrentHashMap.newKeySet();
    /**
     * Keyed by mount, so the cooldown belongs to the mob rather than to the player riding it.
     */
    private static final Map<UUID, Long> LAST_SKILL_USE = new ConcurrentHashMap<>();
    /**
     * enabled is the client's humanoid choice; until is the game time after which the server
     * treats the choice as off.
     */
    private record HeadSeatState(boolean enabled, long until) {}
    private static final Map<UUID, HeadSeatState> HEAD_SEATS = new ConcurrentHashMap<>();
    /**
     * Client copy with no expiry, so it holds until a false state arrives or clearClientHeadSeats
     * runs.
     */
    private static final Map<UUID, Boolean> CLIENT_HEAD_SEATS = new ConcurrentHashMap<>();

    /**
     * The request applies only if the sender rides exactly the named entity (both id and UUID
     * match), is its tracked manual rider, still passes the affiliation check, and the type has a
     * seat profile. Any other request is dropped silently, and an accepted state is rebroadcast
     * unchanged.
     */
    public static void acceptHeadSeat(ServerPlayer rider, CalamitySeatPayloads.Seat state) {
        Entity vehicle = rider.m_20202_();
        if (vehicle == null || vehicle.m_19879_() != state.entityId()
                || !vehicle.m_20148_().equals(state.uuid())
                || !isManualRider(vehicle, rider) || !canRideAffiliatedCalamity(vehicle, rider)
                || seatFor(vehicle) == null) return;
        // The head seat stays active for 60 ticks unless the client refreshes it.
        HeadSeatState previous = HEAD_SEATS.put(vehicle.m_20148_(), new HeadSeatState(
                state.humanoid(), vehicle.m_9236_().m_46467_() + 60L));
        // Logs only when the JVM system property is true and the state is new or flips, so
        // repeated refreshes do not flood the log.
        if (Boolean.getBoolean("sporeai.ysmAnimationProbe")
                && (previous == null || previous.enabled() != state.humanoid())) {
            LogUtils.getLogger().info("CALAMITY_HEAD_SEAT accepted type={} humanoid={}",
                    BuiltInRegistries.f_256780_.m_7981_(vehicle.m_6095_()),
                    state.humanoid());
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle, state);
    }

    /**
     * Stores whatever the server broadcast, including the false state that clearMount sends when a
     * ride ends.
     */
    public static void clientHeadSeat(CalamitySeatPayloads.Seat state) {
        CLIENT_HEAD_SEATS.put(state.uuid(), state.humanoid());
    }

    public static void clearClientHeadSeats() {
        CLIENT_HEAD_SEATS.clear();
    }

    private SporeRideManager() {}

    /**
     * A null affiliation fails at once. The mount's affiliated mind must equal the player's active
     * mind, any helper owner on the mount must be this player, and the player must hold a
     * protective bond with that mind.
     */
    private static boolean canRideAffiliatedCalamity(Entity mount, ServerPlayer player) {
        UUID owner = MindAffiliationManager.getAffiliatedMindId(mount);
        if (owner == null || !owner.equals(MindIdentityManager.resolveActiveMind(player))) return false;
        UUID helperOwner = MindIdentityManager.getHelperOwnerPlayerId(mount);
        return (helperOwner == null || helperOwner.equals(player.m_20148_()))
                && HivemindAIController.hasProtectiveBond(player, owner);
    }

    /**
     * Passing the first checks requires a main-hand click, the player not sneaking, the main-hand
     * item passing m_41619_, and a Mob with a seat profile. Past those checks, every branch,
     * including each refusal, cancels the event with SUCCESS, so no other interaction with that
     * mob runs.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || player.m_6144_()
                || !player.m_21205_().m_41619_()
                || !(event.getTarget() instanceof Mob mount)
                || seatFor(mount) == null) return;
        if (!HiveConfig.ENABLE_SPORE_MOUNTS.get()) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.disabled"), true);
        } else if (!canRideAffiliatedCalamity(mount, player)) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.untrusted"), true);
        } else if (mount.m_20160_() || player.m_20159_()) {
            player.m_5661_(Component.m_237115_("spore_ai.mount.occupied"), true);
        } else {
            // The rider is recorded before seating because onMount cancels kraken mounts for
            // bonded players unless isManualRider already sees them as the rider.
            ACTIVE_RIDERS.put(mount.m_20148_(), player.m_20148_());
            // Saved before m_21557_(true) overwrites the flag, so clearMount can later put back
            // the mob's own value.
            PREVIOUS_NO_AI.put(mount.m_20148_(), mount.m_21525_());
            mount.m_20049_(MOUNT_TAG);
            mount.m_6710_(null);
            mount.m_21573_().m_26573_();
            mount.m_21557_(true);
            if (player.m_7998_(mount, true)) {
                syncMount(mount, player, true);
                MindRideVerfallAchievementManager.onRideStarted(player, mount);
                player.m_5661_(Component.m_237115_("spore_ai.mount.started"), true);
            } else {
                // A refused seating undoes the map entries, tag and AI flag, and sends an unmount
                // state to trackers.
                clearMount(mount);
            }
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * Players who begin tracking a vehicle mid-ride missed the packet sent at seating, so it is
     * resent to them, but only while the current passenger is the recorded rider.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)) return;
        Entity vehicle = event.getTarget();
        UUID riderId = ACTIVE_RIDERS.get(vehicle.m_20148_());
        if (riderId == null) return;
        Entity rider = vehicle.m_146895_();
        if (rider != null && rider.m_20148_().equals(riderId)) {
            PacketDistributor.sendToPlayer(observer, new Sporeai.SyncMountPayload(
                    vehicle.m_19879_(), rider.m_19879_(), true));
        }
    }

    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (!(event.getEntityMounting() instanceof ServerPlayer player)) return;
        Entity vehicle = event.getEntityBeingMounted();
        if (vehicle == null) return;
        // Dismount events for players who are not the manual rider pass through untouched.
        if (event.isDismounting()) {
            if (isManualRider(vehicle, player)) {
                SeatProfile seat = seatFor(vehicle);
                boolean jumping = ((LivingEntityInputAccessor) player).sporeAi$isJumping();
                boolean forced = FORCED_DISMOUNTS.contains(player.m_20148_());
                // Sneaking descends on water and air mounts, so it must not dismount there.
                if (!forced && seat != null && seat.travelType != TravelType.LAND
                        && player.m_6084_() && player.m_6144_() && !jumping) {
                    event.setCanceled(true);
                } else {
                    // Any other dismount of the manual rider ends the ride. Examples are sneaking
                    // on a LAND mount, a forced dismount, or sneaking while jumping on a water
                    // mount.
                    clearMount(vehicle);
                }
            }
        } else if (isKraken(vehicle) && HivemindAIController.hasProtectiveBond(player)
                && !isManualRider(vehicle, player)) {
            event.setCanceled(true);
            if (vehicle instanceof Mob mob) mob.m_6710_(null);
        }
    }

    /**
     * Fires after every entity's tick, so for entities that are not vehicles the cost is a single
     * map lookup before returning.
     */
    @SubscribeEvent
    public static void onVehicleTick(EntityTickEvent.Post event) {
        Entity vehicle = event.getEntity();
        UUID riderId = ACTIVE_RIDERS.get(vehicle.m_20148_());
        if (riderId == null) {
            // Leftover mount tag without a tracked rider: restore the AI.
            if (!vehicle.m_9236_().f_46443_ && vehicle.m_19880_().contains(MOUNT_TAG)) {
                vehicle.m_20137_(MOUNT_TAG);
                if (vehicle instanceof Mob mob) mob.m_21557_(false);
            }
            return;
        }
        // Clients stop here after the leftover-tag cleanup; only the server moves the mob.
        if (vehicle.m_9236_().f_46443_) return;
        Entity passenger = vehicle.m_146895_();
        // The ride ends when the passenger is gone, is not the recorded player, fails m_6084_, or
        // no longer passes the affiliation check.
        if (!(passenger instanceof ServerPlayer rider) || !rider.m_20148_().equals(riderId)
                || !rider.m_6084_() || !canRideAffiliatedCalamity(vehicle, rider)) {
            if (passenger != null) {
                // onMount runs during m_8127_ and would cancel a sneaking rider's dismount on
                // water or air, so the mark lets it through. The finally block keeps the mark from
                // outliving the call.
                FORCED_DISMOUNTS.add(passenger.m_20148_());
                try {
                    passenger.m_8127_();
                } finally {
                    FORCED_DISMOUNTS.remove(passenger.m_20148_());
                }
            }
            // onMount may already have cleared the ride during that dismount; the check avoids a
            // second cleanup and a second unmount broadcast.
            if (ACTIVE_RIDERS.containsKey(vehicle.m_20148_())) clearMount(vehicle);
            return;
        }
        if (!(vehicle instanceof Mob mob)) return;
        SeatProfile seat = seatFor(vehicle);
        if (seat == null) return;
        // AI-off, target and navigation are reasserted every tick so the mob's own behaviour
        // cannot pull against the rider.
        if (!mob.m_21525_()) mob.m_21557_(true);
        mob.m_6710_(null);
        mob.m_21573_().m_26573_();

        float forward = rider.f_20902_;
        float strafe = rider.f_20900_;
        boolean ascending = ((LivingEntityInputAccessor) rider).sporeAi$isJumping();
        boolean descending = rider.m_6144_();
        boolean hasVerticalInput = seat.travelType != TravelType.LAND && (ascending || descending);
        // With no input, horizontal motion stops. LAND keeps its vertical velocity so falling
        // continues, while water and air mounts hold their height.
        if (Math.abs(forward) < 0.01F && Math.abs(strafe) < 0.01F && !hasVerticalInput) {
            Vec3 current = mob.m_20184_();
            double vertical = seat.travelType == TravelType.LAND ? current.f_82480_ : 0.0;
            mob.m_20334_(0.0, vertical, 0.0);
            return;
        }

        float yaw = rider.m_146908_();
        mob.m_146922_(yaw);
        mob.m_5616_(yaw);
        double yawRad = Math.toRadians(yaw);
        // Yaw 0 gives forward (0, 0, 1) and yaw 90 gives (-1, 0, 0); the strafe vector is
        // perpendicular, and its input is scaled by 0.75.
        Vec3 forwardVec = new Vec3(-Math.sin(yawRad), 0.0, Math.cos(yawRad));
        Vec3 strafeVec = new Vec3(Math.cos(yawRad), 0.0, Math.sin(yawRad));
        Vec3 horizontal = forwardVec.m_82490_(forward).m_82549_(strafeVec.m_82490_(strafe * 0.75));
        // Rescaling happens only past 1, so partial input stays slow. Full forward plus full
        // strafe gives 1 + 0.5625 = 1.5625, which is rescaled back to unit length.
        if (horizontal.m_82556_() > 1.0) horizontal = horizontal.m_82541_();
        // LAND moves the mob directly by 0.34 per tick horizontally and keeps only its existing
        // vertical velocity, so leftover horizontal momentum does not add to the step.
        if (seat.travelType == TravelType.LAND) {
            Vec3 current = mob.m_20184_();
            double speed = 0.34;
            mob.m_6478_(MoverType.SELF, new Vec3(horizontal.f_82479_ * speed, 0.0, horizontal.f_82481_ * speed));
            mob.m_20334_(0.0, current.f_82480_, 0.0);
            mob.f_19812_ = true;
        } else {
            // Air moves 0.48 and water 0.36 per tick on every axis. Jump wins over sneak, and
            // velocity is zeroed after the move so nothing drifts between ticks.
            double speed = seat.travelType == TravelType.AIR ? 0.48 : 0.36;
            double vertical = ascending ? 1.0 : descending ? -1.0 : 0.0;
            mob.m_6478_(MoverType.SELF,
                    new Vec3(horizontal.f_82479_ * speed, vertical * speed, horizontal.f_82481_ * speed));
            mob.m_20256_(Vec3.f_82478_);
            mob.f_19812_ = true;
        }
    }

    /**
     * Returns false when it does not place this passenger, leaving placement to the caller; true
     * means the position was set here.
     */
    public static boolean positionManualRider(Entity vehicle, Entity passenger) {
        if (!isManualRider(vehicle, passenger)) return false;
        SeatProfile seat = seatFor(vehicle);
        if (seat == null) return false;
        HeadSeatState head = HEAD_SEATS.get(vehicle.m_20148_());
        // On the server a head seat counts only up to its until time. Accepted at game time 1000
        // it holds through 1060, so the client must keep resending it. Clients use the broadcast
        // value with no expiry.
        boolean humanoid = vehicle.m_9236_().f_46443_
                ? CLIENT_HEAD_SEATS.getOrDefault(vehicle.m_20148_(), false)
                : head != null && head.enabled() && head.until() >= vehicle.m_9236_().m_46467_();
        double headHeight = CalamityHeadSeat.height(BuiltInRegistries.f_256780_
                .m_7981_(vehicle.m_6095_()).m_135815_());
        // A type with no positive head height falls back to the profile seat even when humanoid is
        // on.
        if (humanoid && headHeight > 0.0) {
            passenger.m_6034_(vehicle.m_20185_(), vehicle.m_20186_() + headHeight, vehicle.m_20189_());
            return true;
        }
        double yaw = Math.toRadians(vehicle.m_146908_());
        double foreAft = vehicle.m_20205_() * seat.foreAftRatio;
        double x = vehicle.m_20185_() - Math.sin(yaw) * foreAft;
        double z = vehicle.m_20189_() + Math.cos(yaw) * foreAft;
        // Height is the top of the vehicle's bounding box plus the profile's clearance.
        double y = vehicle.m_20191_().f_82292_ + seat.topClearance;
        passenger.m_6034_(x, y, z);
        return true;
    }

    /**
     * A server entry decides whenever one exists. Without one, only the client side checks
     * CLIENT_RIDERS, and the Integer.MIN_VALUE default keeps an absent vehicle from matching a
     * real entity id.
     */
    public static boolean isManualRider(Entity vehicle, Entity passenger) {
        if (vehicle == null || !(passenger instanceof Player)) return false;
        UUID rider = ACTIVE_RIDERS.get(vehicle.m_20148_());
        if (rider != null) return rider.equals(passenger.m_20148_());
        return vehicle.m_9236_().f_46443_
                && CLIENT_RIDERS.getOrDefault(vehicle.m_19879_(), Integer.MIN_VALUE) == passenger.m_19879_();
    }

    public static void handleClientMountSync(int vehicleId, int riderId, boolean mounted) {
        if (mounted) CLIENT_RIDERS.put(vehicleId, riderId);
        else CLIENT_RIDERS.remove(vehicleId);
    }

    /**
     * Checks run in order: config switch, then that the sender rides the manual-ride vehicle with
     * this id, then seat profile, then cooldown, then target and skill kind.
     */
    public static void useMountedSkill(ServerPlayer rider, int vehicleId) {
        if (!HiveConfig.ENABLE_MOUNT_SKILLS.get()) {
            rider.m_5661_(Component.m_237115_("spore_ai.mount.skill.disabled"), true);
            return;
        }
        Entity vehicle = rider.m_9236_().m_6815_(vehicleId);
        if (!(vehicle instanceof Mob mount) || rider.m_20202_() != mount || !isManualRider(mount, rider)) return;
        SeatProfile seat = seatFor(mount);
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mount.m_6095_());
        if (seat == null || id == null) return;
        long now = rider.m_284548_().m_46467_();
        int cooldown = skillCooldownTicks(id.m_135815_());
        Long lastUse = LAST_SKILL_USE.get(mount.m_20148_());
        if (lastUse != null) {
            // A stored time in the future means the game time went back; forget it.
            if (lastUse > now) LAST_SKILL_USE.remove(mount.m_20148_());
            else {
                // Shown seconds round up at 20 ticks each, so 45 ticks left gives (45 + 19) / 20 =
                // 3.
                long remaining = lastUse + cooldown - now;
                if (remaining > 0L) {
                    rider.m_5661_(Component.m_237110_(
                            "spore_ai.mount.skill.cooldown", (remaining + 19L) / 20L), true);
                    return;
                }
            }
        }
        // The target is looked up before branching because stahl charges with or without one.
        LivingEntity target = findSkillTarget(rider, mount, skillRange(id.m_135815_()));
        boolean used;
        if ("stahl".equals(id.m_135815_())) {
            used = useStahlCharge(rider, mount, target);
        } else if (!(mount instanceof RangedAttackMob ranged)) {
            rider.m_5661_(Component.m_237115_("spore_ai.mount.skill.unsupported"), true);
            return;
        } else if (target == null) {
            rider.m_5661_(Component.m_237115_("spore_ai.mount.skill.no_target"), true);
            return;
        } else {
            // The target is set only for the attack call and cleared in finally, so the mob does
            // not keep pursuing it after firing or failing.
            try {
                mount.m_6710_(target);
                ranged.m_6504_(target, 1.0F);
                used = true;
            } catch (RuntimeException exception) {
                Sporeai.LOGGER.warn("Failed to execute native mounted skill for {}", id, exception);
                rider.m_5661_(Component.m_237115_("spore_ai.mount.skill.failed"), true);
                return;
            } finally {
                mount.m_6710_(null);
            }
        }
        // Only a used skill starts the cooldown; refusals, missing targets, failures and a false
        // stahl result leave the mount ready again.
        if (used) {
            LAST_SKILL_USE.put(mount.m_20148_(), now);
            MindRideVerfallAchievementManager.onMountedSkillUsed(rider, mount);
            rider.m_5661_(Component.m_237110_("spore_ai.mount.skill.used",
                    Component.m_237115_("spore_ai.mount.skill." + id.m_135815_())), true);
        }
    }

    /**
     * Returns false when the rider looks almost straight up or down, since the horizontal part of
     * the look is then below 0.01. Otherwise the mob moves 3.5 blocks along it and strikes every
     * valid entity within 4 of its box. The aimed target is also struck if its m_20280_ value is
     * at most 64; a target inside the box can be struck twice.
     */
    private static boolean useStahlCharge(ServerPlayer rider, Mob mount, LivingEntity aimedTarget) {
        Vec3 direction = rider.m_20154_();
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (horizontal.m_82556_() < 0.01) return false;
        horizontal = horizontal.m_82541_();
        mount.m_6478_(MoverType.SELF, horizontal.m_82490_(3.5));
        AABB hitBox = mount.m_20191_().m_82400_(4.0);
        for (LivingEntity target : rider.m_284548_().m_6443_(LivingEntity.class, hitBox,
                entity -> isValidSkillTarget(entity, rider, mount))) {
            mount.m_7327_(target);
        }
        if (aimedTarget != null && aimedTarget.m_6084_() && mount.m_20280_(aimedTarget) <= 64.0) {
            mount.m_7327_(aimedTarget);
        }
        return true;
    }

    /**
     * The search box follows the look ray for range and is then grown by 4. A candidate's center
     * is projected onto the ray; those behind the rider or past range are dropped, as are those
     * farther off the ray than max(1.5, 0.75 × size) or failing m_142582_. Returns null when none
     * qualify.
     */
    private static LivingEntity findSkillTarget(ServerPlayer rider, Mob mount, double range) {
        Vec3 origin = rider.m_146892_();
        Vec3 look = rider.m_20154_().m_82541_();
        AABB search = rider.m_20191_().m_82369_(look.m_82490_(range)).m_82400_(4.0);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : rider.m_284548_().m_6443_(LivingEntity.class, search,
                entity -> isValidSkillTarget(entity, rider, mount))) {
            Vec3 relative = candidate.m_20191_().m_82399_().m_82546_(origin);
            double alongRay = relative.m_82526_(look);
            if (alongRay < 0.0 || alongRay > range) continue;
            double missDistance = relative.m_82546_(look.m_82490_(alongRay)).m_82553_();
            double tolerance = Math.max(1.5, candidate.m_20205_() * 0.75);
            if (missDistance > tolerance || !rider.m_142582_(candidate)) continue;
            // Closeness to the look ray counts far more than distance along it.
            double score = missDistance * 10.0 + alongRay * 0.01;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Rules out the dead, the rider, the mount, every player, humanoid minds, spore entities and
     * anything tagged spore_helper, for both aiming and charge hits.
     */
    private static boolean isValidSkillTarget(LivingEntity entity, ServerPlayer rider, Mob mount) {
        return entity.m_6084_() && entity != rider && entity != mount && !(entity instanceof Player)
                && !(entity instanceof HumanoidMindEntity) && !HiveBrain.isSporeEntity(entity)
                && !entity.m_19880_().contains("spore_helper");
    }

    /**
     * Values are in ticks, so stahl's 40 is 2 seconds at the 20-per-second rate used in the
     * cooldown message; kraken, leviathan and sieger take the default 80.
     */
    private static int skillCooldownTicks(String path) {
        return switch (path) {
            case "stahl" -> 40;
            case "hohlfresser", "gazenbreacher", "verfall" -> 60;
            case "howitzer", "hindenburg" -> 100;
            default -> 80;
        };
    }

    /**
     * stahl falls to the default 16, which only matters for picking the charge's extra aimed
     * target.
     */
    private static double skillRange(String path) {
        return switch (path) {
            case "hohlfresser", "gazenbreacher", "kraken" -> 32.0;
            case "sieger", "leviathan" -> 48.0;
            case "howitzer", "hindenburg", "verfall" -> 64.0;
            default -> 16.0;
        };
    }

    /**
     * Returns null for any type outside the "spore" namespace or missing from SEATS, and callers
     * treat null as not rideable.
     */
    private static SeatProfile seatFor(Entity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore".equals(id.m_135827_()) ? SEATS.get(id.m_135815_()) : null;
    }

    private static boolean isKraken(Entity entity) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore".equals(id.m_135827_()) && KRAKEN_IDS.contains(id.m_135815_());
    }

    /**
     * Safe to call when no ride is recorded. The head seat is cleared and a false state broadcast
     * first, so clients stop using head placement. The unmount packet carries -1 as the rider id
     * when the passenger no longer matches the recorded rider.
     */
    private static void clearMount(Entity vehicle) {
        HEAD_SEATS.remove(vehicle.m_20148_());
        if (!vehicle.m_9236_().f_46443_) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle,
                    new CalamitySeatPayloads.Seat(vehicle.m_19879_(), vehicle.m_20148_(), false));
        }
        UUID riderUuid = ACTIVE_RIDERS.get(vehicle.m_20148_());
        Entity rider = vehicle.m_146895_();
        if (riderUuid != null && !vehicle.m_9236_().f_46443_) {
            int riderEntityId = rider != null && riderUuid.equals(rider.m_20148_()) ? rider.m_19879_() : -1;
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle, new Sporeai.SyncMountPayload(
                    vehicle.m_19879_(), riderEntityId, false));
        }
        ACTIVE_RIDERS.remove(vehicle.m_20148_());
        vehicle.m_20137_(MOUNT_TAG);
        // Restores the saved AI flag, defaulting to false, and stops navigation so the mob does
        // not resume a stale path.
        if (vehicle instanceof Mob mob) {
            boolean wasNoAi = PREVIOUS_NO_AI.getOrDefault(vehicle.m_20148_(), false);
            mob.m_21557_(wasNoAi);
            mob.m_21573_().m_26573_();
        }
        PREVIOUS_NO_AI.remove(vehicle.m_20148_());
    }

    /**
     * Clients return without sending, so only the server announces ride state.
     */
    private static void syncMount(Entity vehicle, Entity rider, boolean mounted) {
        if (vehicle.m_9236_().f_46443_) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(vehicle, new Sporeai.SyncMountPayload(
                vehicle.m_19879_(), rider.m_19879_(), mounted));
    }

    /**
     * LAND keeps gravity-driven vertical motion; WATER and AIR move vertically on jump and sneak.
     */
    private enum TravelType { LAND, WATER, AIR }
    private record SeatProfile(double topClearance, double foreAftRatio, TravelType travelType) {}
}
