// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block.entity;

public class BlockEntityType<T extends BlockEntity> {
    public static class BlockEntitySupplier {
    }
    public static final class Builder<T extends BlockEntity> {
    }
}
