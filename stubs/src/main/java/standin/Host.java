// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

/**
 * The game as single player runs it, in this JVM and on the calling thread: the mod loaded, the
 * integrated server (world in gameDir/world) with its player "Dev" (permission level 4), and the client.
 * Other players (not operators) can log in and out as on a LAN game.
 */
public final class Host {
    private static final String PLAYER_NAME = "Dev";
    private final Path gameDir;
    private MinecraftServer server;
    private ServerPlayer player;

    private Host(Path gameDir) {
        this.gameDir = gameDir;
    }

    /**
     * Loads the mod, starts the server (commands registered, ServerStartingEvent, ServerStartedEvent),
     * starts the client and logs Dev in.
     */
    public static Host start(Path gameDir) {
        ModLoader.load(gameDir);
        Host host = new Host(gameDir);
        host.open();
        return host;
    }

    /**
     * Dev quits to the title screen and opens the world again, in this JVM: the server stops as in
     * {@link #stop}, then a new server starts on the same world folder as in {@link #start} (the
     * mods stay loaded); its blocks and entities load from disk.
     */
    public void restart() {
        stop();
        open();
    }

    private void open() {
        GameProfile profile = offlineProfile(PLAYER_NAME);
        server = new IntegratedServer(gameDir.resolve("world"), profile);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        player = new ServerPlayer(server, server.m_129783_(), profile);
        // The client is there before the login, as a real client's connection is, so what the
        // server sends at login reaches it.
        ClientHost.start(this);
        server.m_6846_().placeNewPlayer(player);
    }

    public Path gameDir() {
        return gameDir;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The player Dev. */
    public ServerPlayer player() {
        return player;
    }

    /** The online player of that name (any case), else null. */
    public ServerPlayer player(String name) {
        return server.m_6846_().getPlayerByName(name);
    }

    /** A player who is not an operator joins (its saved data read back); null when one of that name is online. */
    public ServerPlayer login(String name) {
        if (player(name) != null) {
            return null;
        }
        ServerPlayer joined = new ServerPlayer(server, server.m_129783_(), offlineProfile(name));
        server.m_6846_().placeNewPlayer(joined);
        return joined;
    }

    /** The player leaves (PlayerLoggedOutEvent, saved); false for Dev, who leaves only with the game. */
    public boolean logout(ServerPlayer leaving) {
        if (leaving == player) {
            return false;
        }
        server.m_6846_().remove(leaving);
        return true;
    }

    /**
     * The dead player respawns, as its respawn button does: the player list makes its new self
     * (PlayerEvent.Clone, PlayerRespawnEvent); the client follows Dev's new self.
     */
    public ServerPlayer respawn(ServerPlayer dead) {
        ServerPlayer respawned = server.m_6846_().m_11236_(dead, false);
        if (dead == player) {
            player = respawned;
        }
        return respawned;
    }

    /** Runs a command line as Dev (leading '/' optional); errors go to Dev as failure messages. */
    public void command(String line) {
        command(player, line);
    }

    /** Runs a command line as the player; errors go to it as failure messages. */
    public void command(ServerPlayer as, String line) {
        server.m_129892_().m_230957_(as.m_20203_(), line.trim());
    }

    /** Dev says the text. */
    public void chat(String text) {
        chat(player, text);
    }

    /** The player says the text: ServerChatEvent, then the message to every player unless it was cancelled. */
    public void chat(ServerPlayer as, String text) {
        ServerChatEvent event = new ServerChatEvent(as, text, Component.m_237113_(text));
        if (!MinecraftForge.EVENT_BUS.post(event)) {
            server.m_6846_().m_240416_(Component.m_237113_("<" + as.getGameProfile().getName() + "> "
                    + event.getMessage().getString()), false);
        }
    }

    /** Runs n game ticks: a server tick, then a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            ClientHost.tick();
        }
    }

    private static GameProfile offlineProfile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** ServerStoppingEvent, the players log out and everything is saved, ServerStoppedEvent. */
    public void stop() {
        if (server.isStopped()) {
            return;
        }
        ClientHost.stop();
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
