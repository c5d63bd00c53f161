// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui.components;

public class Button extends AbstractButton {
    public static class Builder {
    }
    public static interface OnPress {
    }
}
