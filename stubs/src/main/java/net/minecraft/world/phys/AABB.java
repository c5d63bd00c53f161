// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** An immutable axis-aligned box; the constructors order the corners. */
public class AABB {
    /** minX */
    public final double f_82288_;
    /** minY */
    public final double f_82289_;
    /** minZ */
    public final double f_82290_;
    /** maxX */
    public final double f_82291_;
    /** maxY */
    public final double f_82292_;
    /** maxZ */
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    /** The unit box of the block. */
    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 first, Vec3 second) {
        this(first.x, first.y, first.z, second.x, second.y, second.z);
    }

    /** intersect: the overlap of both boxes. */
    public AABB m_82367_(AABB other) {
        return new AABB(Math.max(f_82288_, other.f_82288_), Math.max(f_82289_, other.f_82289_),
                Math.max(f_82290_, other.f_82290_), Math.min(f_82291_, other.f_82291_),
                Math.min(f_82292_, other.f_82292_), Math.min(f_82293_, other.f_82293_));
    }

    /** expandTowards: stretches the box along the vector. */
    public AABB m_82369_(Vec3 vector) {
        double minX = f_82288_, minY = f_82289_, minZ = f_82290_;
        double maxX = f_82291_, maxY = f_82292_, maxZ = f_82293_;
        if (vector.x < 0) minX += vector.x; else maxX += vector.x;
        if (vector.y < 0) minY += vector.y; else maxY += vector.y;
        if (vector.z < 0) minZ += vector.z; else maxZ += vector.z;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** inflate(dx, dy, dz) */
    public AABB m_82377_(double dx, double dy, double dz) {
        return new AABB(f_82288_ - dx, f_82289_ - dy, f_82290_ - dz, f_82291_ + dx, f_82292_ + dy, f_82293_ + dz);
    }

    /** inflate(d) */
    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    /** move(Vec3) */
    public AABB m_82383_(Vec3 offset) {
        return new AABB(f_82288_ + offset.x, f_82289_ + offset.y, f_82290_ + offset.z,
                f_82291_ + offset.x, f_82292_ + offset.y, f_82293_ + offset.z);
    }

    /** getCenter */
    public Vec3 m_82399_() {
        return new Vec3((f_82288_ + f_82291_) / 2, (f_82289_ + f_82292_) / 2, (f_82290_ + f_82293_) / 2);
    }

    /** Whether the boxes overlap (touching faces do not count). */
    public boolean intersects(AABB other) {
        return f_82288_ < other.f_82291_ && f_82291_ > other.f_82288_ && f_82289_ < other.f_82292_
                && f_82292_ > other.f_82289_ && f_82290_ < other.f_82293_ && f_82293_ > other.f_82290_;
    }

    /** Whether the point lies inside (min inclusive, max exclusive). */
    public boolean contains(Vec3 point) {
        return point.x >= f_82288_ && point.x < f_82291_ && point.y >= f_82289_ && point.y < f_82292_
                && point.z >= f_82290_ && point.z < f_82293_;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof AABB other && Double.compare(other.f_82288_, f_82288_) == 0
                && Double.compare(other.f_82289_, f_82289_) == 0 && Double.compare(other.f_82290_, f_82290_) == 0
                && Double.compare(other.f_82291_, f_82291_) == 0 && Double.compare(other.f_82292_, f_82292_) == 0
                && Double.compare(other.f_82293_, f_82293_) == 0;
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(f_82288_);
        result = 31 * result + Double.hashCode(f_82289_);
        result = 31 * result + Double.hashCode(f_82290_);
        result = 31 * result + Double.hashCode(f_82291_);
        result = 31 * result + Double.hashCode(f_82292_);
        return 31 * result + Double.hashCode(f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_
                + ", " + f_82293_ + "]";
    }
}
