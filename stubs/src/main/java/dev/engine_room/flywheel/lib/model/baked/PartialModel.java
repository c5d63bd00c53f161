// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
}
