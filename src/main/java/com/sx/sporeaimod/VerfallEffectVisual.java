/*
 * Draws client-side effects for the spore:verfall entity: a jittering electric arc from a computed
 * head anchor to its target, and a shifting offset for tar projectiles. Server-sent beams are
 * stored per source UUID by beam and pruned and drawn by render. tarOffset records each new tar
 * ball's launch data once and returns an offset to blend it from its launch point toward the
 * owner's tar anchor. Both caches are static and are wiped by checkWorld whenever the client's
 * level object changes, so entity ids and UUIDs never carry over between worlds.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class VerfallEffectVisual {
    private record Beam(int entityId, int targetId, UUID targetUuid, Vec3 destination, long tick) {
    }

    private record Launch(Vec3 origin, Vec3 offset, int tick, boolean falling, double groundY) {
    }

    /**
     * One beam per source UUID; a newer beam for the same source replaces the older one.
     */
    private static final Map<UUID, Beam> BEAMS = new HashMap<>();
    /**
     * Weak keys let discarded projectiles drop out of the map without an explicit remove.
     */
    private static final Map<Projectile, Launch> LAUNCHES = new WeakHashMap<>();
    private static Object world;

    private static void checkWorld() {
        Object next = Minecraft.m_91087_().f_91073_;
        if (world != next) {
            world = next;
            BEAMS.clear();
            LAUNCHES.clear();
        }
    }

    /**
     * Blends three pairs of source values by partial and passes them to VerfallEffectMath.anchor;
     * the returned local point is added to the source's interpolated position to give a world
     * position.
     */
    public static Vec3 anchor(LivingEntity source, boolean electric, float partial) {
        VerfallEffectMath.Point p = VerfallEffectMath.anchor(electric, Mth.m_14189_(partial, source.f_20884_, source.f_20883_),
            Mth.m_14189_(partial, source.f_20886_, source.f_20885_), Mth.m_14179_(partial, source.f_19860_, source.m_146909_()));
        return source.m_20318_(partial).m_82520_(p.x(), p.y(), p.z());
    }

    public static void beam(int entityId, UUID uuid, int targetId, UUID targetUuid, Vec3 destination) {
        checkWorld();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A beam is kept only if the id resolves to a living entity with the same UUID whose
        // registry key is spore:verfall, so stale or mismatched packets are dropped.
        if (level != null && level.m_6815_(entityId) instanceof LivingEntity e
                && e.m_20148_().equals(uuid)
                && BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals("spore:verfall")) {
            BEAMS.put(uuid, new Beam(entityId, targetId, targetUuid, destination, level.m_46467_()));
        }
    }

    public static Vec3 tarOffset(Projectile ball) {
        checkWorld();
        if (!(ball.m_19749_() instanceof LivingEntity owner)
                || !NativeYsmCalamityBridge.verfallReady(owner)) {
            return Vec3.f_82478_;
        }
        Launch launch = LAUNCHES.get(ball);
        if (launch == null) {
            // Launch data is captured only in a ball's first ticks; a ball first seen later gets
            // f_82478_ instead of a record made from a mid-flight position.
            if (ball.f_19797_ > 2) {
                return Vec3.f_82478_;
            }
            // Stepping back by one velocity estimates where the ball was spawned.
            Vec3 origin = ball.m_20182_().m_82546_(ball.m_20184_());
            boolean falling = ball.m_20184_().m_165925_() < 0.0025;
            // Casts straight down up to 128 blocks, against colliders and any fluid, so a falling
            // ball's weight can be measured against the ground height.
            BlockHitResult hit = ball.m_9236_().m_45547_(new ClipContext(
                origin, origin.m_82520_(0, -128, 0), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, ball));
            double ground = hit.m_82450_().f_82480_;
            // The offset runs from the launch point to the owner's tar anchor at full partial, and
            // the weight scales it.
            launch = new Launch(origin, anchor(owner, false, 1).m_82546_(origin), ball.f_19797_, falling, ground);
            LAUNCHES.put(ball, launch);
            if (Boolean.getBoolean("sporeai.ysmAnimationProbe")) {
                LogUtils.getLogger()
                    .info("VERFALL_FX tar launch={} anchor={}",
                        origin, origin.m_82549_(launch.offset()));
            }
        }
        int age = ball.f_19797_ - launch.tick();
        double weight = launch.falling()
            ? VerfallEffectMath.fallingWeight(launch.origin().f_82480_, ball.m_20186_(), launch.groundY())
            : VerfallEffectMath.launchWeight(age, ball.m_20182_().m_82554_(launch.origin()));
        // Non-falling records expire after 20 ticks: a ball recorded at tick 1 is removed at tick
        // 22 and, being past tick 2, gets f_82478_ from then on. Falling records stay until the
        // ball is collected or the world changes.
        if (!launch.falling() && age > 20) {
            LAUNCHES.remove(ball);
        }
        return launch.offset().m_82490_(weight);
    }

    public static void render(LivingEntity source, float partial, PoseStack poses, MultiBufferSource buffers) {
        checkWorld();
        long now = source.m_9236_().m_46467_();
        // Beams live for 40 ticks: one stamped at 100 is still kept at 140 and removed at 141.
        BEAMS.entrySet().removeIf(entry -> now - entry.getValue().tick() > 40L);
        boolean verfall;
        try {
            // The arc shows only when getElectricalHead is above 0 and getElectricalHeadSegment is
            // at least 7; a source lacking either method is skipped entirely.
            verfall = !(((Number) source.getClass().getMethod("getElectricalHead").invoke(source)).floatValue() <= 0.0F
                || ((Number) source.getClass().getMethod("getElectricalHeadSegment").invoke(source)).intValue() < 7);
        } catch (ReflectiveOperationException ignored) {
            return;
        }
        if (!verfall) {
            return;
        }
        // Start and end are made relative to the source's interpolated position, matching the
        // coordinates arc draws in.
        Vec3 start = anchor(source, true, partial).m_82546_(source.m_20318_(partial));
        Beam beam = BEAMS.get(source.m_20148_());
        // The stored entity id must still match and the beam must not be stamped later than now;
        // otherwise the idle spark branch runs instead.
        if (beam != null && beam.entityId() == source.m_19879_() && now >= beam.tick()) {
            Entity target = source.m_9236_().m_6815_(beam.targetId());
            // A live target with the stored UUID is aimed at mid-height, e.g. 0.9 up for a height
            // of 1.8; otherwise the beam's stored destination is used.
            Vec3 end = target != null && target.m_20148_().equals(beam.targetUuid())
                ? target.m_20318_(partial).m_82520_(0, target.m_20206_() * 0.5, 0) : beam.destination();
            end = end.m_82546_(source.m_20318_(partial));
            // m_82557_ between the points must be under 256 * 256, 65536, or the arc is not drawn.
            if (start.m_82557_(end) < 256 * 256) {
                arc(start, end, now + partial, poses, buffers, 0.025F, 16);
            }
            if (Boolean.getBoolean("sporeai.ysmAnimationProbe") && source.f_19797_ % 20 == 0) {
                LogUtils.getLogger()
                    .info("VERFALL_FX electric anchor={} target={}", start, end);
            }
        } else {
            try {
                // With no usable beam but positive getCharge, a short spark is drawn 0.08 across
                // and 0.2 up with 5 thin segments.
                if (((Number) source.getClass().getMethod("getCharge").invoke(source)).floatValue() > 0.0F) {
                    arc(start, start.m_82520_(0.08, 0.2, 0), now + partial, poses, buffers, 0.009F, 5);
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    private static void arc(Vec3 start, Vec3 end, double time, PoseStack poses,
                            MultiBufferSource buffers, float width, int segments) {
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        Matrix4f matrix = poses.m_85850_().m_252922_();
        Vec3 previous = start;
        // Each step moves t from 1/segments to 1 and offsets the point by up to 0.12 per axis,
        // scaled by sin(pi t) so the far end stays on target; with 16 segments, step 8 at t = 0.5
        // gets the full 0.12.
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            double envelope = Math.sin(Math.PI * t);
            Vec3 next = start.m_165921_(end, t).m_82520_(
                Math.sin(i * 9.7 + time * 1.9) * 0.12 * envelope,
                Math.cos(i * 7.3 + time * 2.1) * 0.12 * envelope,
                Math.sin(i * 5.3 + time) * 0.12 * envelope);
            // Two crossed quads per segment, widened along x and along y, give the arc thickness
            // from more than one view; 16 segments emit 128 vertices.
            for (int plane = 0; plane < 2; plane++) {
                Vec3 side = plane == 0 ? new Vec3(width, 0, 0) : new Vec3(0, width, 0);
                for (Vec3 p : List.of(previous.m_82546_(side), previous.m_82549_(side),
                        next.m_82549_(side), next.m_82546_(side))) {
                    out.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                       .m_85950_(1.0F, 0.91F, 0.58F, 0.92F).m_5752_();
                }
            }
            previous = next;
        }
    }
}
