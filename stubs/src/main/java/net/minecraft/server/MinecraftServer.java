// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * The game server: overworld, nether and end, the player list, the commands, the tick count. It runs on
 * the thread that created it; work handed to execute from other threads runs at the start of the next
 * tick. The world's time is kept in <world>/level.dat.
 */
public abstract class MinecraftServer extends BlockableEventLoop<TickTask> implements CommandSource {
    /** Ticks between autosaves, as vanilla. */
    private static final int AUTOSAVE_INTERVAL = 6000;
    private final Path worldDir;
    private final GameProfile singleplayerProfile;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements;
    private final PlayerList playerList;
    private int tickCount;
    private boolean stopped;

    protected MinecraftServer(Path worldDir, GameProfile singleplayerProfile) {
        this.worldDir = worldDir;
        try {
            java.nio.file.Files.createDirectories(worldDir);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        this.singleplayerProfile = singleplayerProfile;
        this.advancements = new ServerAdvancementManager(worldDir.resolve("datapacks"));
        this.playerList = new PlayerList(this);
        for (ResourceKey<Level> key : List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_)) {
            levels.put(key, new ServerLevel(this, key, DimensionType.m_196975_(key, worldDir)));
        }
        loadLevelData();
    }

    /** getAdvancements */
    public ServerAdvancementManager m_129889_() {
        return advancements;
    }

    /** overworld. */
    public ServerLevel m_129783_() {
        return levels.get(Level.f_46428_);
    }

    public ServerLevel overworld() {
        return m_129783_();
    }

    /** getLevel: the dimension's level, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    /** getAllLevels. */
    public Iterable<ServerLevel> m_129785_() {
        return List.copyOf(levels.values());
    }

    public Iterable<ServerLevel> getAllLevels() {
        return m_129785_();
    }

    /** getPlayerList. */
    public PlayerList m_6846_() {
        return playerList;
    }

    /** getCommands. */
    public Commands m_129892_() {
        return commands;
    }

    /** createCommandSourceStack: the server itself, at the overworld spawn, permission level 4. */
    public CommandSourceStack m_129893_() {
        ServerLevel overworld = m_129783_();
        Vec3 spawn = Vec3.m_82539_(overworld.m_220360_());
        return new CommandSourceStack(this, spawn, overworld, 4, "Server", Component.m_237113_("Server"), this, null);
    }

    /** getTickCount. */
    public int m_129921_() {
        return tickCount;
    }

    /** getWorldPath. */
    public Path m_129843_(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    /** getSingleplayerProfile: the profile of the player owning this single-player world. */
    public GameProfile m_236731_() {
        return singleplayerProfile;
    }

    /** isDedicatedServer. */
    public abstract boolean m_6982_();

    /** getProfilePermissions: 4 for the single-player owner (cheats on), else the operator level. */
    public int getProfilePermissions(GameProfile profile) {
        if (singleplayerProfile != null && singleplayerProfile.getId().equals(profile.getId())) {
            return 4;
        }
        return playerList.opLevel(profile);
    }

    public boolean isStopped() {
        return stopped;
    }

    /** The server's console: messages sent to it are logged. */
    @Override
    public void m_213846_(Component message) {
        System.out.println("[Server] " + message.getString());
    }

    /**
     * One server tick: queued tasks, the saved entities on the first tick, ServerTickEvent START, each level between its LevelTickEvent START
     * and END, ServerTickEvent END; an autosave every 6000 ticks.
     */
    public void tickServer() {
        BooleanSupplier haveTime = () -> true;
        tickCount++;
        runAllTasks();
        for (ServerLevel level : levels.values()) {
            level.loadEntities();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level, haveTime));
            level.tick(haveTime);
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level, haveTime));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
        if (tickCount % AUTOSAVE_INTERVAL == 0) {
            saveEverything();
        }
    }

    /** Saves the players, every level's dirty saved data and the world time. */
    public void saveEverything() {
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        saveLevelData();
    }

    /** The players log out, everything is saved and the levels' files are closed. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        runAllTasks();
        playerList.removeAll();
        saveEverything();
        for (ServerLevel level : levels.values()) {
            try {
                level.close();
            } catch (Exception e) {
                System.err.println("Exception closing the level " + level + ": " + e);
            }
        }
        stopped = true;
    }

    private void loadLevelData() {
        Path file = m_129843_(LevelResource.f_78180_);
        if (!Files.exists(file)) {
            return;
        }
        try (InputStream in = Files.newInputStream(file);
                DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            CompoundTag levelData = NbtIo.m_128934_(data, new NbtAccounter(Integer.MAX_VALUE)).m_128469_("Data");
            m_129783_().setTime(levelData.m_128454_("Time"), levelData.m_128454_("DayTime"));
        } catch (Exception e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    private void saveLevelData() {
        Path file = m_129843_(LevelResource.f_78180_);
        CompoundTag levelData = new CompoundTag();
        levelData.m_128356_("Time", m_129783_().m_46467_());
        levelData.m_128356_("DayTime", m_129783_().m_46468_());
        CompoundTag root = new CompoundTag();
        root.m_128365_("Data", levelData);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file);
                    DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
                NbtIo.m_128941_(root, data);
            }
        } catch (Exception e) {
            System.err.println("Could not write " + file + ": " + e);
        }
    }
}
