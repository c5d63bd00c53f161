// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

/** A ray for BlockGetter.clip: its ends and which blocks and fluids stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    boolean stopsAt(BlockState state) {
        return block.stops(state);
    }

    boolean stopsAt(FluidState state) {
        return fluid.stops(state);
    }

    public static enum Block {
        /** Blocks with collision. */
        COLLIDER,
        /** Any non-air block. */
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING;

        boolean stops(BlockState state) {
            return this == OUTLINE || this == VISUAL ? !state.m_60795_() : state.m_280555_();
        }
    }

    public static enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        boolean stops(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY, ANY -> !state.m_76178_();
                case WATER -> state.m_205070_(net.minecraft.tags.FluidTags.f_13131_);
            };
        }
    }
}
