// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A flat world: grass at y 63, dirt below it, stone down to bedrock at the bottom, air from y 64 up,
 * except where a block was set. Keeps the set blocks, block entities, entities and the time.
 */
public abstract class Level implements LevelReader, EntityGetter, AutoCloseable {
    /** OVERWORLD */
    public static final ResourceKey<Level> f_46428_ = key("overworld");
    /** NETHER */
    public static final ResourceKey<Level> f_46429_ = key("the_nether");
    /** END */
    public static final ResourceKey<Level> f_46430_ = key("the_end");
    /** The y of the ground's top block. */
    private static final int GROUND_TOP = 63;

    /** isClientSide */
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, NavigableMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules gameRules = new GameRules();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name));
    }

    /** dimension. */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public ResourceKey<Level> dimension() {
        return m_46472_();
    }

    /** isClientSide. */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** getServer: null on the client. */
    public MinecraftServer m_7654_() {
        return null;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    /** getGameTime. */
    public long m_46467_() {
        return gameTime;
    }

    /** getDayTime. */
    public long m_46468_() {
        return dayTime;
    }

    /** Sets the game and day time (the server's saved time, or the client following the server). */
    public void setTime(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.dayTime = dayTime;
    }

    /** getGameRules. */
    public GameRules m_46469_() {
        return gameRules;
    }

    /** getWorldBorder. */
    public WorldBorder m_6857_() {
        return worldBorder;
    }

    @Override
    public int m_141937_() {
        return dimension.equals(f_46428_) ? -64 : 0;
    }

    @Override
    public int m_151558_() {
        return dimension.equals(f_46428_) ? 320 : 256;
    }

    /** Whether chunk (x, z) is loaded; every chunk is unless a subclass says otherwise. */
    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    // ---- blocks

    private static long column(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    private BlockState ground(int y) {
        if (y > GROUND_TOP) {
            return Blocks.f_50016_.m_49966_();
        }
        if (y == GROUND_TOP) {
            return Blocks.f_50440_.m_49966_();
        }
        if (y >= GROUND_TOP - 3) {
            return Blocks.f_50493_.m_49966_();
        }
        return y == m_141937_() ? Blocks.f_50752_.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) {
            return Blocks.f_50016_.m_49966_();
        }
        NavigableMap<Integer, BlockState> stored = columns.get(column(pos.m_123341_(), pos.m_123343_()));
        BlockState state = stored == null ? null : stored.get(pos.m_123342_());
        return state != null ? state : ground(pos.m_123342_());
    }

    /** setBlock: stores the state; the old block is told it was removed, the new one that it was placed. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) {
            return false;
        }
        BlockPos at = pos.m_7949_();
        BlockState old = m_8055_(at);
        if (old.equals(state)) {
            return false;
        }
        columns.computeIfAbsent(column(at.m_123341_(), at.m_123343_()), k -> new TreeMap<>()).put(at.m_123342_(), state);
        Block block = state.m_60734_();
        if (old.m_60734_() != block) {
            old.m_60753_(this, at, state, false);
            BlockEntity stale = blockEntities.remove(at);
            if (stale != null) {
                stale.m_7651_();
            }
        }
        if (block instanceof EntityBlock entityBlock && !blockEntities.containsKey(at)) {
            BlockEntity created = entityBlock.m_142194_(at, state);
            if (created != null) {
                m_151523_(created);
            }
        } else if (blockEntities.get(at) instanceof BlockEntity existing) {
            existing.m_155250_(state);
        }
        if (old.m_60734_() != block) {
            state.m_60696_(this, at, old, false);
        }
        return true;
    }

    /**
     * The set blocks, as the level's save holds them: a list of {x, y, z, State: "id[property=value,...]"}
     * with the block entity's saved data (saveWithoutMetadata) under "BlockEntity".
     */
    protected ListTag saveBlocks() {
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, NavigableMap<Integer, BlockState>> column : columns.entrySet()) {
            for (Map.Entry<Integer, BlockState> stored : column.getValue().entrySet()) {
                BlockPos pos = new BlockPos((int) (long) column.getKey(), stored.getKey(), (int) (column.getKey() >> 32));
                BlockState state = stored.getValue();
                CompoundTag tag = new CompoundTag();
                tag.m_128405_("x", pos.m_123341_());
                tag.m_128405_("y", pos.m_123342_());
                tag.m_128405_("z", pos.m_123343_());
                tag.m_128359_("State", BuiltInRegistries.BLOCK.m_7981_(state.m_60734_())
                        + state.toString().substring(state.m_60734_().toString().length()));
                if (blockEntities.get(pos) instanceof BlockEntity blockEntity) {
                    tag.m_128365_("BlockEntity", blockEntity.m_187482_());
                }
                blocks.add(tag);
            }
        }
        return blocks;
    }

    /**
     * Puts back blocks saveBlocks wrote, as a chunk loads them (no placing or removing is told to
     * the blocks): each state, and the block entity its block makes, loaded from its saved data.
     */
    protected void loadBlocks(ListTag blocks) {
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag tag = blocks.m_128728_(i);
            BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
            BlockState state;
            try {
                state = new BlockStateArgument().parse(new StringReader(tag.m_128461_("State")));
            } catch (CommandSyntaxException unknown) {
                continue;
            }
            columns.computeIfAbsent(column(pos.m_123341_(), pos.m_123343_()), k -> new TreeMap<>()).put(pos.m_123342_(), state);
            if (state.m_60734_() instanceof EntityBlock entityBlock && entityBlock.m_142194_(pos, state) instanceof BlockEntity created) {
                created.m_142466_(tag.m_128469_("BlockEntity"));
                m_151523_(created);
            }
        }
    }

    /** removeBlock: sets air. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** setBlockEntity: puts the block entity at its position in this level. */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_().m_7949_();
        blockEntity.m_142339_(this);
        blockEntity.m_6339_();
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) {
            old.m_7651_();
        }
    }

    /** removeBlockEntity. */
    public void m_46747_(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.m_7651_();
        }
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        Predicate<BlockState> counts = type.isOpaque();
        NavigableMap<Integer, BlockState> stored = columns.get(column(x, z));
        if (stored != null) {
            for (Map.Entry<Integer, BlockState> entry : stored.descendingMap().entrySet()) {
                if (entry.getKey() <= GROUND_TOP) {
                    break;
                }
                if (entry.getKey() < m_151558_() && counts.test(entry.getValue())) {
                    return entry.getKey() + 1;
                }
            }
        }
        for (int y = Math.min(GROUND_TOP, m_151558_() - 1); y >= m_141937_(); y--) {
            BlockState state = stored != null && stored.containsKey(y) ? stored.get(y) : ground(y);
            if (counts.test(state)) {
                return y + 1;
            }
        }
        return m_141937_();
    }

    @Override
    public boolean m_45786_(Entity entity) {
        AABB box = entity.m_20191_();
        for (Entity other : liveEntities()) {
            if (other != entity && other instanceof LivingEntity && other.m_6084_()
                    && other.m_20191_().intersects(box)) {
                return false;
            }
        }
        return true;
    }

    /** playSound: there is no sound here. */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** addParticle: nothing is rendered here. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    // ---- entities

    /** addFreshEntity: posts EntityJoinLevelEvent and adds the entity unless it was cancelled. */
    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds a new entity, or one read from the save (the join event says which); false when kept out. */
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.m_213877_() || entitiesByUuid.containsKey(entity.m_20148_())) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
            return false;
        }
        entitiesById.put(entity.m_19879_(), entity);
        entitiesByUuid.put(entity.m_20148_(), entity);
        entity.onAddedToWorld();
        return true;
    }

    public boolean addFreshEntity(Entity entity) {
        return m_7967_(entity);
    }

    /** Takes the entity out of the level at once (EntityLeaveLevelEvent). */
    protected void removeEntity(Entity entity) {
        if (entitiesById.get(entity.m_19879_()) != entity) {
            return;
        }
        entitiesById.remove(entity.m_19879_());
        entitiesByUuid.remove(entity.m_20148_());
        entity.onRemovedFromWorld();
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    /** The entities not removed and still in this level, in the order they joined. */
    protected List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (!entity.m_213877_() && entity.ownLevel() == this) {
                live.add(entity);
            }
        }
        return live;
    }

    /** Every entity this level holds, including removed ones and ones that moved to another level. */
    protected List<Entity> allEntities() {
        return new ArrayList<>(entitiesById.values());
    }

    /** Ticks every live entity and block entity, then drops the removed entities. */
    protected void tickEntities() {
        for (Entity entity : liveEntities()) {
            if (!entity.m_213877_()) {
                tickEntity(entity);
            }
        }
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.m_213877_()) {
                removeEntity(entity);
            }
        }
        tickBlockEntities();
    }

    protected void tickEntity(Entity entity) {
        entity.m_8119_();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (BlockEntity blockEntity : new ArrayList<>(blockEntities.values())) {
            BlockState state = blockEntity.m_58900_();
            if (blockEntity.m_58901_() || !(state.m_60734_() instanceof EntityBlock entityBlock)) {
                continue;
            }
            BlockEntityTicker ticker = entityBlock.m_142354_(this, state, (BlockEntityType) blockEntity.m_58903_());
            if (ticker != null) {
                ticker.m_155252_(this, blockEntity.m_58899_(), state, blockEntity);
            }
        }
    }

    /** Advances the game time and day time by one tick. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    /** getEntity: the live entity with this network id, or null. */
    public Entity m_6815_(int id) {
        Entity entity = entitiesById.get(id);
        return entity == null || entity.m_213877_() || entity.ownLevel() != this ? null : entity;
    }

    /** The live entity with this UUID, or null. */
    protected Entity entityByUuid(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.m_213877_() || entity.ownLevel() != this ? null : entity;
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (entity != except && entity.m_20191_().intersects(box) && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : liveEntities()) {
            if (type.isInstance(entity) && entity.m_20191_().intersects(box)) {
                T typed = type.cast(entity);
                if (filter == null || filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    @Override
    public void close() throws Exception {
    }
}
