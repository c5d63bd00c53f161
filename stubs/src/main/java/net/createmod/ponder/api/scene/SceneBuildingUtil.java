// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

/** Helpers for scripting a ponder scene (positions, selections, vectors). */
public interface SceneBuildingUtil {
    SelectionUtil select();

    PositionUtil grid();

    VectorUtil vector();
}
