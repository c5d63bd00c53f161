// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.multiplayer;

/** A server entry of the multiplayer list. */
public class ServerData {
    /** ip */
    public String f_105363_;

    public ServerData(String ip) {
        this.f_105363_ = ip;
    }
}
