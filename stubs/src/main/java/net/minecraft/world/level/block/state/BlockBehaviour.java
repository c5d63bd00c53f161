// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    public static abstract class BlockStateBase extends StateHolder<Block,BlockState> {
    }
    public static class Properties {
    }
}
