// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common.capabilities;

import net.minecraft.core.Direction;
import net.minecraftforge.common.util.LazyOptional;

/** Something that may hold a value for a capability. */
public interface ICapabilityProvider {
    /** The value for cap, or an empty optional when this provider has none. */
    <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side);
}
