// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * The loaded mods: the @Mod classes standin.ModLoader constructed, plus the host mods whose
 * stand-ins are on the class path (create, tacz, patchouli), the Spore mod (its entity types are
 * registered) and YSM (yes_steve_model, at the version its stand-in is written for). Any other id is
 * not loaded.
 */
public class ModList {
    private static final List<String> HOST_MODS = List.of("create", "tacz", "patchouli", "spore");
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
        for (String id : HOST_MODS) {
            add(new HostModContainer(new ModInfo(id)));
        }
        add(new HostModContainer(new ModInfo("yes_steve_model", new DefaultArtifactVersion("2.6.5-forge+mc1.20.1"))));
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    /** Called by standin.ModLoader for each constructed mod. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    /** Id and version of a mod; the version is Forge's "0.0NONE" where no metadata declares one. */
    public record ModInfo(String getModId, ArtifactVersion getVersion) implements IModInfo {
        public ModInfo(String modId) {
            this(modId, new DefaultArtifactVersion("0.0NONE"));
        }
    }

    private static final class HostModContainer extends ModContainer {
        HostModContainer(ModInfo info) {
            super(info);
        }
    }
}
