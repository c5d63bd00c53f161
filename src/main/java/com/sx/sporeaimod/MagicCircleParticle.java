/*
 * Client particle showing a large flat circle that lies horizontal, spins about the vertical axis
 * and fades in and out over a 100-tick life. The provider passes only the vertical speed argument,
 * and its sign picks the tint and the spin direction. The position never changes: tick copies the
 * current position into the previous one and nothing moves it, so only roll and alpha vary.
 * renderQuad writes each face twice with opposite winding so the circle shows from above and from
 * below.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class MagicCircleParticle extends TextureSheetParticle {
    private final float rotSpeed;
    private final float maxScale;

    protected MagicCircleParticle(ClientLevel level, double x, double y, double z, double dy, SpriteSet spriteSet) {
        super(level, x, y, z);
        this.f_172258_ = 1.0F;
        // No gravity and a 100-tick lifetime. The half-width of 28 makes the circle 56 blocks
        // across.
        this.f_107226_ = 0.0F;
        this.f_107225_ = 100;
        this.maxScale = 28.0F;

        // Box reaches the corner distance (half-width times root two) out from the centre to cover
        // the 28-unit half-width quad at any spin angle, so it is not culled while still on screen.
        double reach = this.maxScale * Math.sqrt(2.0);
        this.m_107259_(new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach));

        // A positive vertical speed gives channels 1, 0.1, 0.1 and positive spin. Zero or negative
        // speed gives 0.7, 0, 1 and spin the opposite way at the same rate.
        if (dy > 0) {
            this.f_107227_ = 1.0F;
            this.f_107228_ = 0.1F;
            this.f_107229_ = 0.1F;
            this.rotSpeed = 0.05F;
        } else {
            this.f_107227_ = 0.7F;
            this.f_107228_ = 0.0F;
            this.f_107229_ = 1.0F;
            this.rotSpeed = -0.05F;
        }

        // The starting roll comes from world time, so circles of the same tint spawned together
        // line up. The modulo bounds the value: game time 1000 at speed 0.05 gives a roll of 50
        // radians.
        this.f_107231_ = (level.m_46467_() % 200000L) * this.rotSpeed;
        this.m_108339_(spriteSet);
    }

    public void m_5989_() {
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // Age is compared before it increments, so ticks run with age 1 through 100 and the
        // particle is removed on the tick after.
        if (this.f_107224_++ >= this.f_107225_) {
            this.m_107274_();
        } else {
            this.f_107231_ += this.rotSpeed;

            // Alpha ramps over the first and last 10 ticks. Age 5 gives 0.5, age 95 gives 0.5 and
            // age 100 gives 0.
            if (this.f_107224_ < 10) {
                this.f_107230_ = this.f_107224_ / 10.0F;
            } else if (this.f_107224_ > this.f_107225_ - 10) {
                this.f_107230_ = (this.f_107225_ - this.f_107224_) / 10.0F;
            } else {
                this.f_107230_ = 1.0F;
            }
        }
    }

    @Override
    public void m_5744_(VertexConsumer buffer, Camera camera, float partialTicks) {
        Vec3 cameraPos = camera.m_90583_();
        float px = (float)(Mth.m_14139_(partialTicks, this.f_107209_, this.f_107212_) - cameraPos.m_7096_());
        float py = (float)(Mth.m_14139_(partialTicks, this.f_107210_, this.f_107213_) - cameraPos.m_7098_());
        float pz = (float)(Mth.m_14139_(partialTicks, this.f_107211_, this.f_107214_) - cameraPos.m_7094_());

        // Rotating -90 degrees about x lays the unit square flat. The roll about its own z then
        // spins it around the world vertical.
        Quaternionf quaternionf = new Quaternionf().rotationX(-1.5707964F);
        quaternionf.rotateZ(this.f_107231_);

        Vector3f[] vertices = new Vector3f[]{
                new Vector3f(-1.0F, -1.0F, 0.0F),
                new Vector3f(-1.0F, 1.0F, 0.0F),
                new Vector3f(1.0F, 1.0F, 0.0F),
                new Vector3f(1.0F, -1.0F, 0.0F)
        };

        // Size stays at the maximum for the whole life; only alpha changes over time.
        float currentScale = this.maxScale;
        for (int i = 0; i < 4; i++) {
            Vector3f v = vertices[i];
            v.rotate(quaternionf);
            v.mul(currentScale);
            v.add(px, py, pz);
        }

        float u0 = this.m_5970_();
        float u1 = this.m_5952_();
        float v0 = this.m_5951_();
        float v1 = this.m_5950_();

        renderQuad(buffer, vertices, u0, u1, v0, v1, this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_);
    }

    static void renderQuad(VertexConsumer buffer, Vector3f[] vertices, float u0, float u1, float v0, float v1, float red, float green, float blue, float alpha) {
        // Light 240, 240 draws the circle at full brightness regardless of world lighting.
        buffer.m_5483_(vertices[0].x(), vertices[0].y(), vertices[0].z()).m_7421_(u1, v1).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[1].x(), vertices[1].y(), vertices[1].z()).m_7421_(u1, v0).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[2].x(), vertices[2].y(), vertices[2].z()).m_7421_(u0, v0).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[3].x(), vertices[3].y(), vertices[3].z()).m_7421_(u0, v1).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();

        // The same four corners in reverse order form the back face, so culling hides neither
        // side.
        buffer.m_5483_(vertices[3].x(), vertices[3].y(), vertices[3].z()).m_7421_(u0, v1).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[2].x(), vertices[2].y(), vertices[2].z()).m_7421_(u0, v0).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[1].x(), vertices[1].y(), vertices[1].z()).m_7421_(u1, v0).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
        buffer.m_5483_(vertices[0].x(), vertices[0].y(), vertices[0].z()).m_7421_(u1, v1).m_85950_(red, green, blue, alpha).m_7120_(240, 240).m_5752_();
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet spriteSet;

        public Provider(SpriteSet spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
            // Horizontal speeds are ignored; only the sign of dy matters to the particle.
            return new MagicCircleParticle(level, x, y, z, dy, this.spriteSet);
        }
    }
}
