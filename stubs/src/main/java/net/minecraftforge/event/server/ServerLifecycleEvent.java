// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public abstract class ServerLifecycleEvent extends Event {
}
