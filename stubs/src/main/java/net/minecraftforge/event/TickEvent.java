// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {
    public static class ClientTickEvent extends TickEvent {
    }
    public static enum Phase {
        ;
    }
    public static class PlayerTickEvent extends TickEvent {
    }
    public static class ServerTickEvent extends TickEvent {
    }
}
