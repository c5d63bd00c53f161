// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

/** A config layout that can be attached to its loaded data (ForgeConfigSpec). */
public interface IConfigSpec<T extends IConfigSpec<T>> extends UnmodifiableConfig {
    /** Attaches the loaded data, correcting it against the spec. */
    void acceptConfig(CommentedConfig data);
}
