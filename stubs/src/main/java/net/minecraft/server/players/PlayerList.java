// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/** The online players, the operators, and each player's saved data (advancements too) in <world>/playerdata/<uuid>.dat. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUuid = new HashMap<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** getPlayers. */
    public List<ServerPlayer> m_11314_() {
        return Collections.unmodifiableList(players);
    }

    /** getPlayer. */
    public ServerPlayer m_11259_(UUID uuid) {
        return playersByUuid.get(uuid);
    }

    /** getPlayerByName (case-insensitive). */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** broadcastSystemMessage: to every player, in chat or (overlay) above the hotbar. */
    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer player : List.copyOf(players)) {
            if (overlay) {
                player.m_5661_(message, true);
            } else {
                player.m_213846_(message);
            }
        }
    }

    /** Makes the profile an operator (permission level 4). */
    public void op(GameProfile profile) {
        ops.put(profile.getId(), 4);
        ServerPlayer online = m_11259_(profile.getId());
        if (online != null) {
            online.setPermissionLevel(server.getProfilePermissions(profile));
        }
    }

    /** The operator level of the profile, 0 when it is not an operator. */
    public int opLevel(GameProfile profile) {
        return ops.getOrDefault(profile.getId(), 0);
    }

    /**
     * placeNewPlayer: reads the player's saved data, sets its permission level and connection, adds it to
     * its level (EntityJoinLevelEvent) and posts PlayerLoggedInEvent.
     */
    public void placeNewPlayer(ServerPlayer player) {
        CompoundTag saved = load(player);
        if (saved != null) {
            player.m_20258_(saved);
            player.m_8960_().load(saved.m_128469_("standin:advancements"));
            ResourceLocation dimension = ResourceLocation.m_135820_(saved.m_128461_("Dimension"));
            ServerLevel level = dimension == null ? null
                    : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimension));
            if (level != null) {
                player.m_284127_(level);
            }
        } else {
            BlockPos spawn = player.m_284548_().m_220360_();
            player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        }
        player.setPermissionLevel(server.getProfilePermissions(player.getGameProfile()));
        player.f_8906_ = new ServerGamePacketListenerImpl(server, player);
        players.add(player);
        playersByUuid.put(player.m_20148_(), player);
        player.m_284548_().addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** remove: posts PlayerLoggedOutEvent, saves the player and takes it out of its level. */
    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        ServerLevel level = player.m_284548_();
        level.removePlayerImmediately(player);
        players.remove(player);
        playersByUuid.remove(player.m_20148_());
    }

    /**
     * respawn: the old player leaves its level and the list; a new player with its profile, id,
     * permission and connection takes its place at the overworld spawn. It keeps the inventory
     * when keepEverything or the keepInventory rule says so; then PlayerEvent.Clone (wasDeath
     * unless keepEverything), the join and PlayerRespawnEvent.
     */
    public ServerPlayer m_11236_(ServerPlayer old, boolean keepEverything) {
        old.m_284548_().removePlayerImmediately(old);
        players.remove(old);
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile());
        player.m_20234_(old.m_19879_());
        player.f_8906_ = old.f_8906_;
        player.setPermissionLevel(server.getProfilePermissions(old.getGameProfile()));
        if (keepEverything || level.m_46469_().m_46207_(GameRules.f_46133_)) {
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) {
                player.m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot));
            }
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !keepEverything));
        players.add(player);
        playersByUuid.put(player.m_20148_(), player);
        level.addNewPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, keepEverything));
        return player;
    }

    /** saveAll. */
    public void saveAll() {
        for (ServerPlayer player : players) {
            save(player);
        }
    }

    /** removeAll: every player logs out. */
    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    private Path file(ServerPlayer player) {
        return server.m_129843_(LevelResource.f_78176_).resolve(player.m_20148_() + ".dat");
    }

    private CompoundTag load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
                DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            return NbtIo.m_128934_(data, new NbtAccounter(Integer.MAX_VALUE));
        } catch (Exception e) {
            System.err.println("Failed to load player data for " + player.getGameProfile().getName() + ": " + e);
            return null;
        }
    }

    private void save(ServerPlayer player) {
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            CompoundTag tag = player.m_20240_(new CompoundTag());
            tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
            tag.m_128365_("standin:advancements", player.m_8960_().save());
            try (OutputStream out = Files.newOutputStream(file);
                    DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
                NbtIo.m_128941_(tag, data);
            }
        } catch (Exception e) {
            System.err.println("Failed to save player data for " + player.getGameProfile().getName() + ": " + e);
        }
    }
}
