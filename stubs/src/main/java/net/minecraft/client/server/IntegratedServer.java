// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

/** The single-player server, run in the client's JVM for its owner. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir, GameProfile owner) {
        super(worldDir, owner);
    }

    @Override
    public boolean m_6982_() {
        return false;
    }
}
