// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common.capabilities;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Base of objects that expose capabilities (entities): what mods attach in AttachCapabilitiesEvent,
 * gathered once, on the first request. Subclasses override
 * {@link #getCapability(Capability, Direction)} for what they expose themselves and
 * {@link #invalidateCaps()} to invalidate their optionals when removed.
 */
public abstract class CapabilityProvider<B> {
    private boolean valid = true;
    private List<ICapabilityProvider> attached;

    protected CapabilityProvider() {
    }

    /** The first attached provider's value for cap; empty when none has one or the caps are invalid. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) {
            return LazyOptional.empty();
        }
        if (attached == null) {
            AttachCapabilitiesEvent<CapabilityProvider<B>> event = new AttachCapabilitiesEvent<>(this);
            MinecraftForge.EVENT_BUS.post(event);
            attached = List.copyOf(event.getCapabilities().values());
        }
        for (ICapabilityProvider provider : attached) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) {
                return found;
            }
        }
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
