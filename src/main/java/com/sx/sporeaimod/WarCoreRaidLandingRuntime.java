/*
 * Runs a core raid once a scout has spotted an enemy core. Each call to advance() revalidates the
 * core and the task record. It then plans a landing, either directly beside the core for a precise
 * scout or by sending a grid of positions around the core to the shared terrain probe. The probed
 * block states become corridor cells and routes, a squad is chosen that fits a route and the
 * source mind's infection points, and members are spawned in paced batches. Planning state lives
 * only in the static SESSIONS map keyed by task id, and sample() must run for the probe to read
 * blocks for those sessions.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

final class WarCoreRaidLandingRuntime {
    private WarCoreRaidLandingRuntime() {}

    /**
     * One probe is shared by every task. When it refuses a new submission, the raid is aborted
     * with PROBE_BUSY.
     */
    private static final WarCoreRaidTerrainProbe<BlockState> PROBE =
            new WarCoreRaidTerrainProbe<>();
    /**
     * Held only in memory and emptied by clear(). After that, a task whose scout carries SAMPLED,
     * or whose phase is DEPLOYING, finds no session and aborts with RESTORE_INCOMPLETE.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * These three tags are written onto each spawned member before it is added to the level. They
     * link the member to its task and to the source and target minds.
     */
    static final String MEMBER_TASK = "spore_ai_core_raid_member";
    static final String MEMBER_SOURCE = "spore_ai_core_raid_source";
    static final String MEMBER_TARGET = "spore_ai_core_raid_target";
    /**
     * Set on the scout once a plan has begun, in either direct or probe mode. Because it is stored
     * in entity data, it marks a raid whose in-memory session was lost.
     */
    private static final String SAMPLED = "spore_ai_raid_sampled";
    /**
     * Set on the scout after the one allowed resample, so a second move of the core aborts the
     * raid.
     */
    private static final String RESAMPLED = "spore_ai_raid_resampled";

    /**
     * Holds planning state for one task. positions maps each packed block position to its corridor
     * offset, keeping the order of WarCoreRaidCorridorRules.positions(). routes stays null until
     * planned and is empty in direct mode. squad entries line up with members after the first
     * paidBeforePlan.
     */
    private static final class Session {
        final String dimension; final BlockPos center;
        final Map<Long, WarCoreRaidCorridorRules.Point> positions =
                new LinkedHashMap<>();
        List<WarCoreRaidCorridorRules.Route> routes;
        List<WarCoreRaidTerrainRules.Capability> squad; long nextArrival;
        /**
         * Number of members the record already had when this session was built. Squad indices and
         * the member target are offset by it, so earlier members count toward the total.
         */
        boolean direct; final int paidBeforePlan;
        Session(WarCoreRaidRecord task) {
            dimension=task.dimension(); center=BlockPos.m_122022_(task.knownPosition());
            paidBeforePlan=task.members().size();
            for(var p:WarCoreRaidCorridorRules.positions())
                positions.put(center.m_7918_(p.x(),p.y(),p.z()).m_121878_(),p);
        }
    }

    /**
     * Drops all probe work and sessions at once. Any task still running will later take the
     * lost-session path in advance().
     */
    static void clear() { PROBE.clear(); SESSIONS.clear(); }
    /**
     * Lets the probe read blocks for pending work. Task ids with no session get an empty result;
     * otherwise the read goes through WarCoreRaidTerrainRuntime.readLoaded in that session's
     * dimension.
     */
    static void sample(MinecraftServer server, long now) {
        PROBE.tick(now, (id, position) -> {
            Session session=SESSIONS.get(id);
            return session == null ? Optional.empty() :
                    WarCoreRaidTerrainRuntime.readLoaded(
                            server, session.dimension, position);
        });
    }
    /**
     * Removes the task from both the probe and the session map. Calling it twice has no further
     * effect.
     */
    static void cancel(UUID task) { PROBE.cancel(task); SESSIONS.remove(task); }

    static void advance(MinecraftServer server, ServerLevel level,
            MultiMindWorldData state, HiveWorldData hive, WarCoreRaidRecord initialTask,
            Mob scout, long now) {
        var settings=WarCoreRaidConfig.snapshot(); var task=initialTask;
        // If the core is not a matching live core of the target mind, the method returns without
        // aborting and without touching the record or the session.
        if(!(level.m_8791_(task.coreId()) instanceof Mob core) || !core.m_6084_()
                || !WarCombatObjectiveRuntime.isCore(core)
                || !task.targetMindId().equals(MindIdentityManager.peekMindId(core)))
            return;
        // Observation runs only on ticks that are a whole number of scan intervals after the
        // start. For example, with interval 20 and start 100 it runs at 100, 120, 140 and so on.
        if((now-task.startedAt())%settings.scanIntervalTicks()==0L) {
            // The sighting flag needs a live scout still affiliated with the source mind and the
            // level check on the core's position. It also needs a squared distance within
            // detectionRadius squared, so a radius of 32 gives 1024.
            var next=WarCoreRaidDeploymentRules.observe(task,core.m_20148_(),
                    MindIdentityManager.peekMindId(core),now,scout.m_6084_()
                    && task.sourceMindId().equals(MindAffiliationManager
                    .getAffiliatedMindId(scout)) && level.m_46805_(core.m_20183_())
                    && scout.m_20280_(core)<=(double)settings.detectionRadius()
                    *settings.detectionRadius());
            // observe returns the same instance when nothing changed, so a reference comparison
            // decides whether to store the record.
            if(next!=task) {
                // A rejected update drops local state with cancel() but does not abort, since the
                // stored record no longer matches this one.
                if(!state.updateWarCoreRaid(task,next)) { cancel(task.taskId()); return; }
                task=next;
            }
        }
        // The sighting must be at most 200 ticks old. With detectedAt 1000, tick 1200 still passes
        // and tick 1201 expires; a tick before detectedAt also expires.
        if(now<task.detectedAt()||now-task.detectedAt()>200L) {
            abort(level,state,task,WarCoreRaidEndReason.SENSING_EXPIRED); return; }
        var session=SESSIONS.get(task.taskId());
        if(session==null) {
            if(scout.getPersistentData().m_128471_(SAMPLED) ||
                    task.phase()==WarCoreRaidRules.Phase.DEPLOYING) {
                abort(level,state,task,WarCoreRaidEndReason.RESTORE_INCOMPLETE); return; }
            session=new Session(task);
            // A precise scout lets the squad land right beside the core without a terrain probe.
            if(scout.getPersistentData().m_128471_(
                    "spore_ai_raid_precise_scout")) {
                // Each candidate is tested with a temporary mob and kept only if
                // ManualDispatchService finds a landing beside the core. The temporary mob is then
                // removed.
                List<WarCoreRaidTerrainRules.Capability> reachable=new ArrayList<>();
                for(var capability:candidates(level,state,hive,task)) {
                    var unit=create(level,capability.unitId());
                    if(unit==null) continue;
                    if(ManualDispatchService.landing(level,unit,core.m_20183_(),
                            capability.underwaterCombat(),core)!=null)
                        reachable.add(capability);
                    unit.m_146870_();
                }
                // Builds terrain for the core's own position. Only the first field comes from the
                // level (the fluid tag check there); the rest are fixed values.
                var terrain=new WarCoreRaidTerrainRules.Terrain(
                        level.m_6425_(core.m_20183_()).m_205070_(FluidTags.f_13131_),
                        false,0,false,true);
                // The budget is maxUnits minus the members already paid, never below zero. For
                // example, a maximum of 6 with 2 paid leaves 4 slots.
                var direct=WarCoreRaidTerrainRules.select(terrain,reachable,
                        hive.getMindInfectionPoints(task.sourceMindId()),
                        Math.max(0,settings.maxUnits()-session.paidBeforePlan));
                // When the direct selection is empty, control falls through to the probe path with
                // the same session, so direct stays false.
                if(!direct.isEmpty()) {
                    session.direct=true; session.routes=List.of();
                    session.squad=direct;
                    scout.getPersistentData().m_128379_(SAMPLED,true);
                    SESSIONS.put(task.taskId(),session);
                    var next=phase(task,WarCoreRaidRules.Phase.DEPLOYING);
                    // The return runs whether or not the update succeeds, so deployment starts on
                    // a later call with the stored DEPLOYING record.
                    if(!state.updateWarCoreRaid(task,next)) cancel(task.taskId()); return;
                }
            }
            // Submits the packed positions in offset order. The scout flag and the session are
            // stored only after the probe accepts.
            if(!PROBE.submit(task.taskId(), List.copyOf(session.positions.keySet())))
                { abort(level,state,task,WarCoreRaidEndReason.PROBE_BUSY); return; }
            scout.getPersistentData().m_128379_(SAMPLED,true);
            SESSIONS.put(task.taskId(),session); return;
        }
        // Direct mode has no probed grid to resample, so it only checks that the scout is still
        // within detection range of the core.
        if(session.direct && core.m_20280_(scout)>(double)settings.detectionRadius()
                *settings.detectionRadius())
            { abort(level,state,task,WarCoreRaidEndReason.TARGET_MOVED); return; }
        // The core moved away from the probed position: allow a single resample around it.
        if(!session.direct&&core.m_20182_().m_82557_(Vec3.m_82539_(
                BlockPos.m_122022_(task.knownPosition())))>16.0) {
            if(scout.getPersistentData().m_128471_(RESAMPLED) || core.m_20280_(scout)>
                    (double)settings.detectionRadius()*settings.detectionRadius()) {
                abort(level,state,task,WarCoreRaidEndReason.TARGET_MOVED); return; }
            // Copies the record with the core's current packed position as the known position and
            // now as detectedAt. The phase and members are kept.
            var moved=new WarCoreRaidRecord(task.taskId(),task.sourceMindId(),
                    task.targetMindId(),task.campaignId(),task.dimension(),
                    core.m_20183_().m_121878_(),task.startedAt(),task.deadline(),
                    task.cooldownUntil(),task.phase(),task.scoutId(),task.coreId(),
                    now,task.members(),task.charged(),task.announced());
            var replacement=new Session(moved);
            // Keeps the batch pacing from the old session so a resample does not allow an earlier
            // spawn.
            replacement.nextArrival=session.nextArrival;
            // The probe is asked before the record changes. A refusal therefore aborts with the
            // old known position still stored.
            if(!PROBE.resample(task.taskId(), List.copyOf(replacement.positions.keySet())))
                { abort(level,state,task,WarCoreRaidEndReason.TARGET_MOVED); return; }
            if(!state.updateWarCoreRaid(task,moved)) { cancel(task.taskId()); return; }
            scout.getPersistentData().m_128379_(RESAMPLED,true);
            SESSIONS.put(task.taskId(),replacement); return;
        }
        // The probe path waits here until sampling is complete, while direct mode goes straight
        // on.
        if(!session.direct&&!PROBE.complete(task.taskId())) return;
        // Routes are planned once per session. In direct mode routes is already an empty list, so
        // this block is skipped.
        if(session.routes==null) {
            var capabilities=candidates(level,state,hive,task);
            // A temporary mob of this type is used to ask the griefing and destroy events about
            // each cell. If creation fails, no cell is marked breakable.
            Mob digger=create(level,"spore:hvindicator");
            Map<WarCoreRaidCorridorRules.Point,WarCoreRaidCorridorRules.Cell> cells=new HashMap<>();
            for(var sample:PROBE.samples(task.taskId())) cells.put(
                    session.positions.get(sample.position()),
                    cell(level,BlockPos.m_122022_(sample.position()),sample.value(),digger));
            if(digger!=null) digger.m_146870_();
            // An empty route list aborts with NO_SAFE_ROUTE. Routes are then narrowed to those
            // every already-paid member can use; if none remain, squad stays empty and the raid
            // ends with NO_SUITABLE_SQUAD instead.
            session.routes=WarCoreRaidCorridorRules.routes(cells);
            if(session.routes.isEmpty()) {
                abort(level,state,task,WarCoreRaidEndReason.NO_SAFE_ROUTE); return; }
            var compatibleRoutes=new ArrayList<WarCoreRaidCorridorRules.Route>();
            for(var route:session.routes)
                if(paidMembersFit(level,task,route.terrain())) compatibleRoutes.add(route);
            session.routes=List.copyOf(compatibleRoutes);
            session.squad=List.of();
            // The first route, in route order, that yields a non-empty squad decides the squad.
            // place() later still tries every compatible route for each unit.
            for(var route:session.routes) {
                var picked=WarCoreRaidTerrainRules.select(route.terrain(),capabilities,
                        hive.getMindInfectionPoints(task.sourceMindId()),
                        Math.max(0,settings.maxUnits()-session.paidBeforePlan));
                if(!picked.isEmpty()) { session.squad=picked; break; }
            }
            if(session.squad.isEmpty()) {
                abort(level,state,task,WarCoreRaidEndReason.NO_SUITABLE_SQUAD); return; }
            var next=phase(task,WarCoreRaidRules.Phase.DEPLOYING);
            if(!state.updateWarCoreRaid(task,next)) { cancel(task.taskId()); return; }
            task=next;
        }
        // At most one batch is spawned per 20 ticks.
        if(now<session.nextArrival) return; session.nextArrival=now+20L;
        // Each batch stops at maxBatch spawns or once members reach paidBeforePlan plus the squad
        // size.
        for(int count=0; count<settings.maxBatch()
                && task.members().size()<session.paidBeforePlan+session.squad.size();
                count++) {
            // Every spawn rechecks the core, the scout, the conflict and protection state, and the
            // unit cap.
            if(!WarCoreRaidDeploymentRules.mayDeploy(task,core.m_20148_(),
                    MindIdentityManager.peekMindId(core),now,core.m_6084_(),
                    scout.m_6084_(),WarCoreRaidService
                    .conflict(state,task.sourceMindId(),task.targetMindId()),
                    WarCoreRaidService.protectedPair(hive,state,task.sourceMindId(),
                    task.targetMindId(),now),settings.maxUnits()))
                { abort(level,state,task,WarCoreRaidEndReason.LIFECYCLE_CHANGED); return; }
            if(WarCoreRaidService.loadedArmy(level,task.sourceMindId(),core.m_20183_())
                    >= HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get())
                { abort(level,state,task,WarCoreRaidEndReason.ARMY_LIMIT); return; }
            // Picks the next squad slot. With 2 paid before planning and 3 members now, this is
            // squad entry 1.
            var capability=session.squad.get(task.members().size()-session.paidBeforePlan);
            if(hive.getMindInfectionPoints(task.sourceMindId())<capability.cost())
                { abort(level,state,task,WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS); return; }
            // Candidates are rebuilt for each spawn, and the planned capability must still match
            // one of them exactly.
            if(candidates(level,state,hive,task).stream()
                    .noneMatch(c->c.equals(capability)))
                { abort(level,state,task,WarCoreRaidEndReason.CANDIDATES_CHANGED); return; }
            var unit=create(level,capability.unitId());
            // In direct mode a failed placement just returns and is retried after the 20-tick
            // pacing. In probe mode it aborts.
            if(unit==null||!place(level,session,unit,capability,core)) {
                if(unit!=null) unit.m_146870_();
                if(session.direct) return;
                abort(level,state,task,WarCoreRaidEndReason.LANDING_BLOCKED); return; }
            int cost=capability.cost();
            // Points are deducted only after placement succeeds. If the deduction fails, the
            // placed unit is removed before the abort.
            if(!hive.tryDeductMindInfectionPoints(task.sourceMindId(),cost))
                { unit.m_146870_(); abort(level,state,task,
                        WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS); return; }
            MindAffiliationManager.markDeployed(unit,task.sourceMindId());
            unit.getPersistentData().m_128362_(MEMBER_TASK,task.taskId());
            unit.getPersistentData().m_128362_(MEMBER_SOURCE,task.sourceMindId());
            unit.getPersistentData().m_128362_(MEMBER_TARGET,task.targetMindId());
            unit.m_21530_(); boolean spawned=level.m_7967_(unit);
            // receipt returns the same instance when it does not record the unit, which is treated
            // as a rejection below.
            var next=WarCoreRaidDeploymentRules.receipt(task,unit.m_20148_(),cost,spawned);
            // Refund the unit's cost when the spawn or the record update is rejected.
            if(!spawned||next==task||!state.updateWarCoreRaid(task,next)) {
                unit.m_146870_(); hive.setMindInfectionPoints(task.sourceMindId(),
                        (int)Math.min(Integer.MAX_VALUE,
                        (long)hive.getMindInfectionPoints(task.sourceMindId())+cost));
                abort(level,state,task,WarCoreRaidEndReason.SPAWN_REJECTED); return; }
            WarCombatObjectiveRuntime.apply(unit,new WarCombatObjectiveRuntime
                    .Objective(core,core.m_20182_()));
            // shouldAnnounce decides whether this receipt triggers the message. It goes to players
            // whose squared distance to the core is at most 4096, that is within 64 blocks.
            if(WarCoreRaidDeploymentRules.shouldAnnounce(task,next)) {
                var text=Component.m_264642_("spore_ai.core_raid.found",
                        "%s: Found you, %s.",
                        hive.getMindName(task.sourceMindId()),
                        hive.getMindName(task.targetMindId()));
                for(var player:level.m_6907_()) if(player.m_20280_(core)<=4096.0)
                    player.m_213846_(text);
            }
            task=next;
        }
        // When the member target is reached, the record moves to COMPLETE, ignoring the update
        // result, and the scout is retired with the success flag. The session and probe work are
        // then dropped.
        if(task.members().size()>=session.paidBeforePlan+session.squad.size()) {
            state.updateWarCoreRaid(task,phase(task,WarCoreRaidRules.Phase.COMPLETE));
            WarCoreRaidScoutLifecycle.retire(scout,task.startedAt(),true); cancel(task.taskId());
        }
    }

    /**
     * Returns true for an empty member list. Otherwise every member must be a live Mob still
     * affiliated with the source mind, with a verified capability, and underwater-capable when the
     * route is submerged.
     */
    private static boolean paidMembersFit(ServerLevel level,
            WarCoreRaidRecord task,WarCoreRaidTerrainRules.Terrain terrain) {
        for(var id:task.members()) {
            if(!(level.m_8791_(id) instanceof Mob member)||!member.m_6084_()
                    ||!task.sourceMindId().equals(
                    MindAffiliationManager.getAffiliatedMindId(member))) return false;
            var capability=WarCoreRaidCapabilityCatalog.describe(member,1);
            if(!capability.verified()||(terrain.submerged()&&
                    !capability.underwaterCombat())) return false;
        }
        return true;
    }

    /**
     * Filters catalog ids by raid combat class, the allowed-summons config and the war deployment
     * policy. A temporary mob of each id is used to check size (width at most 2, height at most 4)
     * and to describe its capability at the scaled unit cost; ids with a base cost of zero or less
     * are skipped.
     */
    static List<WarCoreRaidTerrainRules.Capability> candidates(ServerLevel level,
            MultiMindWorldData state, HiveWorldData hive, WarCoreRaidRecord task) {
        Set<String> allowed=Set.copyOf(WarDeploymentExecutor.configuredWarUnitIds(
                HiveConfig.ALLOWED_SUMMONS.get()));
        var result=new ArrayList<WarCoreRaidTerrainRules.Capability>();
        for(var id:WarCoreRaidCapabilityCatalog.IDS) {
            if(SporeUnitCatalog.raidCombatClass(id).isEmpty()
                    ||!allowed.contains(id)) continue;
            var policy=WarDeploymentPolicy.evaluate(DeploymentPurpose.WAR,
                    state.getWarCampaignById(task.campaignId()),
                    hive.getMindInfectionPoints(task.sourceMindId()),
                    new WarDeploymentPolicy.Candidate(id,true),allowed,
                    WarTuning.fromConfig());
            if(!policy.allowed()) continue;
            var mob=create(level,id); if(mob==null) continue; int base=
                    UnitNutrientCostService.cost(id);
            if(base>0&&mob.m_20205_()<=2f&&mob.m_20206_()<=4f) {
                var capability=WarCoreRaidCapabilityCatalog.describe(mob,
                        WarCoreRaidRules.unitCost(base,
                                WarCoreRaidConfig.snapshot().costMultiplier()));
                if(capability.verified()) result.add(capability); }
            mob.m_146870_();
        }
        // Sorts by effective tactical role ordinal, highest first, and breaks ties by unit id so
        // the order is deterministic.
        result.sort(Comparator.comparingInt(
                (WarCoreRaidTerrainRules.Capability c)->-UnitTacticalRoleResolver
                .effectiveRole(c.unitId(),HiveConfig
                .UNIT_TACTICAL_ROLE_OVERRIDES.get()).ordinal())
                .thenComparing(WarCoreRaidTerrainRules.Capability::unitId));
        return List.copyOf(result);
    }

    private static WarCoreRaidCorridorRules.Cell cell(ServerLevel level,
            BlockPos pos,BlockState state,Mob digger) {
        // Cells are classified in order. The first test and one specific block each give fixed
        // non-solid cells, and every other state becomes a solid cell.
        if(state.m_60795_()) return new WarCoreRaidCorridorRules.Cell(true,false,false,false,0,false);
        if(state.m_60713_(Blocks.f_49990_)) return new WarCoreRaidCorridorRules.Cell(
                true,true,false,false,0,false);
        // Only blocks in this list count as natural. Others get hardness -1 and are never
        // breakable.
        boolean natural=state.m_60713_(Blocks.f_50069_)||state.m_60713_(Blocks.f_152550_)
                ||state.m_60713_(Blocks.f_50493_)||state.m_60713_(Blocks.f_50440_)
                ||state.m_60713_(Blocks.f_50334_)||state.m_60713_(Blocks.f_50228_)
                ||state.m_60713_(Blocks.f_50122_)||state.m_60713_(Blocks.f_50134_)
                ||state.m_60713_(Blocks.f_152496_)||state.m_60713_(Blocks.f_50062_)
                ||state.m_60713_(Blocks.f_50752_);
        double hardness=natural?state.m_60800_(EmptyBlockGetter.INSTANCE,pos):-1D;
        // Short-circuit order means the Forge griefing and destroy events fire only for natural
        // blocks with positive hardness and a digger present.
        boolean mayBreak=natural&&hardness>0&&digger!=null
                &&ForgeEventFactory.getMobGriefingEvent(level,digger)
                &&state.canEntityDestroy(level,pos,digger)
                &&ForgeEventFactory.onEntityDestroyBlock(digger,pos,state);
        return new WarCoreRaidCorridorRules.Cell(
                false,false,natural,!natural,hardness,mayBreak);
    }

    /**
     * In direct mode, place uses the same landing search as the precise-scout test. Otherwise it
     * tries each route, skipping submerged routes for units without underwater combat and breach
     * routes whose obstruction is harder than what the first squad entry can break.
     */
    private static boolean place(ServerLevel level,Session session,Mob unit,
            WarCoreRaidTerrainRules.Capability capability,Mob core) {
        if(session.direct) {
            var point=ManualDispatchService.landing(level,unit,core.m_20183_(),
                    capability.underwaterCombat(),core);
            if(point==null) return false;
            unit.m_6027_(point.f_82479_,point.f_82480_,point.f_82481_); return true;
        }
        for(var route:session.routes) {
            var terrain=route.terrain();
            if(terrain.submerged()&&!capability.underwaterCombat()
                    ||terrain.needsBreach()&&session.squad.get(0).breakableHardness()<terrain.obstructionHardness())
                continue;
            // The landing offset is taken from the session center, and the unit is placed at the
            // middle of that block in x and z.
            var pos=session.center.m_7918_(route.landing().x(),route.landing().y(),route.landing().z());
            unit.m_6027_(pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5);
            // A spot is accepted when the unit's box grown by 1 passes loadedBox and the unit
            // passes the level collision checks. The second box test is skipped for
            // underwater-capable units. No live Mob may lie within the box grown by 0.25.
            if(WarCoreRaidService.loadedBox(level,unit.m_20191_().m_82400_(1))
                    &&level.m_45786_(unit)&&(capability.underwaterCombat()||!level.m_46855_(unit.m_20191_()))
                    &&level.m_6249_(unit,unit.m_20191_().m_82400_(.25),
                    e->e instanceof Mob&&e.m_6084_()).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Returns null for an unparsable id, an unregistered id or a non-Mob entity. The mob is not
     * added to the level, so callers remove it when it is no longer needed.
     */
    static Mob create(ServerLevel level,String id) {
        var location=ResourceLocation.m_135820_(id);
        if(location==null||!BuiltInRegistries.f_256780_.m_7804_(location)) return null;
        var entity=BuiltInRegistries.f_256780_.m_7745_(location).m_20615_(level);
        return entity instanceof Mob mob?mob:null;
    }

    /**
     * Copies every field of the record and changes only the phase.
     */
    static WarCoreRaidRecord phase(WarCoreRaidRecord t,WarCoreRaidRules.Phase phase) {
        return new WarCoreRaidRecord(t.taskId(),t.sourceMindId(),t.targetMindId(),
                t.campaignId(),t.dimension(),t.knownPosition(),t.startedAt(),
                t.deadline(),t.cooldownUntil(),phase,t.scoutId(),t.coreId(),
                t.detectedAt(),t.members(),t.charged(),t.announced(),t.endReason(),
                t.dispatchMode(),t.requestedUnits());
    }

    static void abort(ServerLevel level, MultiMindWorldData state,
            WarCoreRaidRecord task) {
        abort(level,state,task,WarCoreRaidEndReason.UNKNOWN); }

    static void abort(ServerLevel level, MultiMindWorldData state,
            WarCoreRaidRecord task,WarCoreRaidEndReason reason) {
        // An inactive task keeps its stored end reason and skips the revoke but still runs
        // cleanup. For an active task, a rejected revoke returns before any cleanup.
        if(!task.active()) reason=task.endReason();
        if(task.active()&&!state.updateWarCoreRaid(task,task.revoke(reason))) return;
        WarDispatchFeedback.ended(level,task,reason);
        cancel(task.taskId());
        var scout=level.m_8791_(task.scoutId());
        if(scout!=null) WarCoreRaidScoutLifecycle
                .retireAfterFailure(scout,task.startedAt(),reason);
        for(var id:task.members()) if(level.m_8791_(id) instanceof Mob unit)
            retireMember(unit,state,task.taskId(),task.sourceMindId(),task.targetMindId());
    }

    /**
     * Acts only on units still affiliated with the source mind. The cancel-handled tag stores the
     * task id, so repeated aborts of the same task do not restart repatriation, while a different
     * task overwrites it.
     */
    static void retireMember(Mob unit,MultiMindWorldData state,UUID taskId,
            UUID source,UUID target) {
        if(!source.equals(MindAffiliationManager.getAffiliatedMindId(unit))) return;
        var tag=unit.getPersistentData();
        String key="spore_ai_raid_cancel_handled";
        if(tag.m_128403_(key)&&taskId.equals(tag.m_128342_(key))) return;
        // Resets the unit's target and navigation before handing it to WarRepatriationRuntime with
        // the target mind.
        unit.m_6710_(null); unit.m_21573_().m_26573_();
        WarRepatriationRuntime.begin(unit,state,target); tag.m_128362_(key,taskId);
    }
}
