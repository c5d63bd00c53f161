// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection; there is no network, so packets sent to the client are kept in order. */
public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
    }

    /** send. */
    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    /** Stand-in: the packets sent to this player's client, oldest first (the client may clear it). */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
