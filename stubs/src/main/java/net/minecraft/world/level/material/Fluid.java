// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.material;

/** A kind of fluid (empty, water, lava); each has one fluid state here (no levels or flowing). */
public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    protected Fluid() {
    }

    /** defaultFluidState. */
    public final FluidState m_76145_() {
        return defaultState;
    }
}
