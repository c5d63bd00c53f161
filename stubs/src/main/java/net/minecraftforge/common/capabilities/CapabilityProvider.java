// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Base of objects that expose capabilities (entities). Subclasses override
 * {@link #getCapability(Capability, Direction)} for what they expose and {@link #invalidateCaps()}
 * to invalidate their optionals when removed.
 */
public abstract class CapabilityProvider<B> {
    private boolean valid = true;

    protected CapabilityProvider() {
    }

    /** Nothing is attached by default. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return LazyOptional.empty();
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Called when the owner is removed. */
    public void invalidateCaps() {
        valid = false;
    }

    /** Called when a removed owner comes back (e.g. a respawned player copy). */
    public void reviveCaps() {
        valid = true;
    }

    protected final boolean areCapsValid() {
        return valid;
    }
}
