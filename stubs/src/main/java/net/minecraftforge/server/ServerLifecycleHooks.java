// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** The running server, followed through the ServerStartingEvent/ServerStoppedEvent the host posts. */
public final class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ServerStartingEvent.class,
                event -> currentServer = event.getServer());
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ServerStoppedEvent.class,
                event -> currentServer = null);
    }

    private ServerLifecycleHooks() {
    }

    /** Starts following the server (called by standin.ModLoader before the host creates it). */
    public static void init() {
        // The static initialiser has registered the listeners.
    }

    /** The running server, or null. */
    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
