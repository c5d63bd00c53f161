// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * A server dimension of the flat world. Its entities tick once per server tick; chunks near the
 * overworld spawn and near its players are loaded. Time is the overworld's.
 */
public class ServerLevel extends Level {
    /** How far (in chunks) loaded chunks reach around the spawn and the players. */
    private static final int LOADED_RADIUS = 10;
    private final MinecraftServer server;
    /** entityManager */
    private final PersistentEntitySectionManager<Entity> f_143244_;
    private final DimensionDataStorage dataStorage;
    private final EntityStorage entityStorage;
    /** The set blocks and their block entities (Level.saveBlocks), in one compressed NBT file. */
    private final Path blocksFile;
    /** The chunks whose entities this level loaded or wrote (a chunk left empty is then forgotten). */
    private final Set<ChunkPos> storedChunks = new HashSet<>();
    private boolean entitiesLoaded;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    private int clearWeatherTime;
    private int rainTime;
    private boolean raining;
    private boolean thundering;
    /** The entities each player of this level tracks (within the tracking range of 10 chunks). */
    private final Map<ServerPlayer, Set<Entity>> tracked = new WeakHashMap<>();

    /** A level whose files live in folder (its data/ and entities/ subfolders, blocks.dat); its saved blocks are put back. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path folder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"));
        this.entityStorage = new EntityStorage(folder.resolve("entities"));
        this.f_143244_ = new PersistentEntitySectionManager<>(entityStorage, this::liveEntities, Entity::m_20183_);
        this.blocksFile = folder.resolve("blocks.dat");
        if (Files.exists(blocksFile)) {
            try {
                loadBlocks(NbtIo.readCompressed(blocksFile.toFile()).m_128437_("Blocks", 10));
            } catch (IOException e) {
                System.err.println("Could not read " + blocksFile + ": " + e);
            }
        }
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public long m_46467_() {
        return isOverworld() ? super.m_46467_() : server.m_129783_().m_46467_();
    }

    @Override
    public long m_46468_() {
        return isOverworld() ? super.m_46468_() : server.m_129783_().m_46468_();
    }

    @Override
    public GameRules m_46469_() {
        return isOverworld() ? super.m_46469_() : server.m_129783_().m_46469_();
    }

    private boolean isOverworld() {
        return m_46472_().equals(Level.f_46428_);
    }

    /** getSharedSpawnPos. */
    public BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    /** getDataStorage. */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getChunkSource. */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** players: the players in this level. */
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.ownLevel() == this && !player.m_213877_()) {
                players.add(player);
            }
        }
        return players;
    }

    /** getEntity by UUID. */
    public Entity m_8791_(UUID uuid) {
        return entityByUuid(uuid);
    }

    /** getAllEntities. */
    public Iterable<Entity> m_8583_() {
        return liveEntities();
    }

    public Iterable<Entity> getAllEntities() {
        return m_8583_();
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        if (isOverworld() && near(chunkX, chunkZ, sharedSpawnPos)) {
            return true;
        }
        for (ServerPlayer player : m_6907_()) {
            if (near(chunkX, chunkZ, player.m_20183_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean near(int chunkX, int chunkZ, BlockPos pos) {
        return Math.abs(chunkX - (pos.m_123341_() >> 4)) <= LOADED_RADIUS
                && Math.abs(chunkZ - (pos.m_123343_() >> 4)) <= LOADED_RADIUS;
    }

    /** setWeatherParameters. */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** sendParticles: nothing is drawn; returns how many players in this level are within 32 blocks. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int reached = 0;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20275_(x, y, z) < 32.0 * 32.0) {
                reached++;
            }
        }
        if (reached > 0) {
            standin.ClientHost.levelParticles(this, particle, x, y, z, count, dx, dy, dz, speed);
        }
        return reached;
    }

    /** sendParticles to one player: whether it is in this level and in range (512 blocks when forced, else 32). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x,
            double y, double z, int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512.0 : 32.0;
        boolean reached = player.ownLevel() == this && player.m_20275_(x, y, z) < range * range;
        if (reached) {
            standin.ClientHost.levelParticles(this, particle, x, y, z, count, dx, dy, dz, speed);
        }
        return reached;
    }

    /** addNewPlayer: the player joins this level (EntityJoinLevelEvent). */
    public void addNewPlayer(ServerPlayer player) {
        m_7967_(player);
    }

    /** The player leaves this level at once (EntityLeaveLevelEvent). */
    public void removePlayerImmediately(ServerPlayer player) {
        removeEntity(player);
    }

    /**
     * One tick: the game time (overworld), then every entity (players wrapped in PlayerTickEvent
     * START/END), block entities, and removed entities dropped. Entities that moved to another
     * level join it. Last, players start tracking the entities that came within their range.
     */
    public void tick(BooleanSupplier haveTime) {
        List<Entity> strays = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (entity.m_9236_() != this && !entity.m_213877_()) {
                strays.add(entity);
            }
        }
        for (Entity entity : strays) {
            removeEntity(entity);
            if (entity.m_9236_() instanceof ServerLevel target) {
                target.m_7967_(entity);
            }
        }
        if (isOverworld()) {
            tickTime();
        }
        tickEntities();
        updateTracking();
    }

    /** PlayerEvent.StartTracking for each entity that has come within a player's tracking range. */
    private void updateTracking() {
        for (ServerPlayer player : m_6907_()) {
            Set<Entity> seen = tracked.computeIfAbsent(player, p -> Collections.newSetFromMap(new WeakHashMap<>()));
            seen.removeIf(entity -> entity.m_213877_() || entity.m_9236_() != this
                    || player.m_20280_(entity) > 160.0 * 160.0);
            for (Entity entity : liveEntities()) {
                if (entity != player && player.m_20280_(entity) <= 160.0 * 160.0 && seen.add(entity)) {
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                }
            }
        }
    }

    @Override
    protected void tickEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        } else {
            entity.m_8119_();
        }
    }

    /**
     * Writes the dirty saved data, the set blocks with their block entities, and the entities (not
     * the players; riders inside their vehicle's "Passengers"), chunk by chunk; a level saved before its
     * first tick first takes in its saved entities, so that they are kept with those added since.
     */
    public void save() {
        dataStorage.save();
        CompoundTag blocks = new CompoundTag();
        blocks.m_128365_("Blocks", saveBlocks());
        try {
            Files.createDirectories(blocksFile.getParent());
            NbtIo.writeCompressed(blocks, blocksFile.toFile());
        } catch (IOException e) {
            System.err.println("Could not write " + blocksFile + ": " + e);
        }
        loadEntities();
        Map<ChunkPos, ListTag> chunks = new HashMap<>();
        for (Entity entity : liveEntities()) {
            CompoundTag tag = new CompoundTag();
            if (!(entity instanceof Player) && entity.m_20223_(tag)) {
                savePassengers(entity, tag);
                chunks.computeIfAbsent(new ChunkPos(entity.m_20183_().m_123341_() >> 4, entity.m_20183_().m_123343_() >> 4), pos -> new ListTag()).add(tag);
            }
        }
        for (ChunkPos pos : storedChunks) {
            if (!chunks.containsKey(pos)) {
                entityStorage.store(pos, null);
            }
        }
        storedChunks.clear();
        for (Map.Entry<ChunkPos, ListTag> chunk : chunks.entrySet()) {
            CompoundTag root = new CompoundTag();
            root.m_128365_("Entities", chunk.getValue());
            root.m_128385_("Position", new int[]{chunk.getKey().f_45578_, chunk.getKey().f_45579_});
            entityStorage.store(chunk.getKey(), root);
            storedChunks.add(chunk.getKey());
        }
    }

    private static void savePassengers(Entity vehicle, CompoundTag tag) {
        ListTag passengers = new ListTag();
        for (Entity passenger : vehicle.m_20197_()) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(passenger.m_6095_());
            if (!(passenger instanceof Player) && id != null) {
                CompoundTag passengerTag = new CompoundTag();
                passengerTag.m_128359_("id", id.toString());
                passenger.m_20240_(passengerTag);
                savePassengers(passenger, passengerTag);
                passengers.add(passengerTag);
            }
        }
        if (!passengers.isEmpty()) {
            tag.m_128365_("Passengers", passengers);
        }
    }

    /**
     * Once (the server's first tick), the saved entities of the loaded chunks join this level as
     * loaded from disk (EntityJoinLevelEvent), riders on their vehicles; the other chunks' entities
     * stay on disk.
     */
    public void loadEntities() {
        if (entitiesLoaded) {
            return;
        }
        entitiesLoaded = true;
        for (Map.Entry<ChunkPos, CompoundTag> chunk : entityStorage.loadAll().entrySet()) {
            ChunkPos pos = chunk.getKey();
            if (m_7232_(pos.f_45578_, pos.f_45579_)) {
                storedChunks.add(pos);
                ListTag entities = chunk.getValue().m_128437_("Entities", 10);
                for (int i = 0; i < entities.size(); i++) {
                    loadEntity(entities.m_128728_(i), null);
                }
            }
        }
    }

    private void loadEntity(CompoundTag tag, Entity vehicle) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("id"));
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) {
            return;
        }
        Entity entity = BuiltInRegistries.f_256780_.m_7745_(id).m_20615_(this);
        if (entity == null) {
            return;
        }
        entity.m_20258_(tag);
        if (!addEntity(entity, true)) {
            return;
        }
        if (vehicle != null) {
            entity.m_7998_(vehicle, true);
        }
        ListTag passengers = tag.m_128437_("Passengers", 10);
        for (int i = 0; i < passengers.size(); i++) {
            loadEntity(passengers.m_128728_(i), entity);
        }
    }

    @Override
    public void close() throws Exception {
        f_143244_.close();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + m_46472_().m_135782_() + "]";
    }
}
