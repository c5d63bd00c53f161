// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

/** The fluid in a block. */
public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    /** getType. */
    public Fluid m_76152_() {
        return fluid;
    }

    /** isEmpty. */
    public boolean m_76178_() {
        return fluid == Fluids.f_76191_;
    }

    /** is: membership in a fluid tag (minecraft:water holds water and flowing water). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return tag.equals(FluidTags.f_13131_) && (fluid == Fluids.f_76193_ || fluid == Fluids.f_76192_);
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
