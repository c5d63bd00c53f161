// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class Builder {
    }
    public static class DisplayItemsGenerator {
    }
    public static interface Output {
    }
}
