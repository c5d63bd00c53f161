// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.Optional;

/** The loaded resource packs' files. */
@FunctionalInterface
public interface ResourceManager extends ResourceProvider {
    /**
     * Stand-in: the resources on the class path, assets/<namespace>/<path> (the mod jar is the only pack),
     * as the client's resource manager sees them.
     */
    static ResourceManager classPath(ClassLoader loader) {
        return location -> {
            String name = "assets/" + location.m_135827_() + "/" + location.m_135815_();
            if (loader.getResource(name) == null) {
                return Optional.empty();
            }
            return Optional.of(new Resource("mod_resources", () -> {
                InputStream in = loader.getResourceAsStream(name);
                if (in == null) {
                    throw new java.io.FileNotFoundException(name);
                }
                return in;
            }));
        };
    }
}
