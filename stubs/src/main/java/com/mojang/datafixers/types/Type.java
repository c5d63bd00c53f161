// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.mojang.datafixers.types;

/** DataFixerUpper's data type; only named in signatures (BlockEntityType.Builder.build(null)). */
public abstract class Type<A> {
}
