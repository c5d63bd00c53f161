// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources by location. */
@FunctionalInterface
public interface ResourceProvider {
    /** getResource. */
    Optional<Resource> m_213713_(ResourceLocation location);

    /** openAsReader: the resource as UTF-8 text; FileNotFoundException when there is none. */
    default BufferedReader m_215597_(ResourceLocation location) throws IOException {
        Optional<Resource> resource = m_213713_(location);
        if (resource.isEmpty()) {
            throw new FileNotFoundException(location.toString());
        }
        return resource.get().m_215508_();
    }
}
