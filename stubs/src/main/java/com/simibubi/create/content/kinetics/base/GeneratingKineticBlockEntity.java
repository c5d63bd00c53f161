// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
}
