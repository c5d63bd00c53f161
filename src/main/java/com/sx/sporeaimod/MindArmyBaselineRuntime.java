/*
 * Rebuilds the army census on server start by combining units already in the saved census, mobs in
 * loaded entity sections, and every owned entity stored in the world's entity region files, then
 * installs the result as the census baseline. begin gathers each dimension's entity storage and
 * starts a background walk that lists stored chunks from region headers; advance, run at the end
 * of each server tick, then takes exactly one step: wait for the index, consume one finished chunk
 * read, or start the next read. Once the queue is empty it scans live entities again and installs
 * baseline.finish(). All state is static and bound to one owner server; any exception or exceeded
 * budget calls fail, which withdraws census coverage, and stopped discards everything.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindArmyBaselineRuntime {
    /**
     * Caps on indexed chunk entries, paths visited by the world walk, and entities counted (live
     * ones per refresh, stored ones across a whole scan).
     */
    private static final int MAX_CHUNKS = 8_192;
    private static final int MAX_FILES = 50_000;
    private static final int MAX_ENTITIES = 65_536;
    private static MinecraftServer owner;
    private static MindArmyBaseline baseline;
    private static List<Source> sources = List.of();
    /**
     * Result of the background enumerate; advance turns it into the reads queue once it is done.
     */
    private static CompletableFuture<List<Read>> index;
    private static ArrayDeque<Read> reads;
    /**
     * At most one chunk read is in flight; advance waits for it before starting the next.
     */
    private static CompletableFuture<Optional<CompoundTag>> pending;
    /**
     * Running count of stored entities read by readEntity, reset only in begin, so the budget
     * spans the whole scan.
     */
    private static int entities;
    /**
     * True whenever no scan is running, whether it finished, failed or was stopped; finished also
     * requires the same owner.
     */
    private static boolean done;

    private record Source(ServerLevel level, EntityStorage storage, Path folder) { }

    private record Read(Source source, ChunkPos pos) { }

    private MindArmyBaselineRuntime() { }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void started(ServerStartedEvent event) {
        begin(event.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Only the server that owns the scan clears it, so a stop event for another server leaves
        // the state intact.
        if (owner == event.getServer()) {
            owner = null;
            baseline = null;
            sources = List.of();
            index = null;
            reads = null;
            pending = null;
            done = true;
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        advance(event.getServer());
    }

    public static boolean finished(MinecraftServer server) {
        return owner == server && done;
    }

    static void live(UUID unit, UUID mind, UUID detachment) {
        // Changes are forwarded only while a scan is in progress, so they reach the baseline being
        // built.
        if (baseline != null && !done && owner != null && owner.m_18695_()) baseline.live(unit, mind, detachment);
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        // Maps each of the three accepted names to a fixed field identifier, read from ServerLevel
        // for entityManager and from PersistentEntitySectionManager for the other two; any other
        // name throws NoSuchFieldException.
        Class<?> declaring = name.equals("entityManager") ? ServerLevel.class : PersistentEntitySectionManager.class;
        String srg = switch (name) {
            case "entityManager" -> "f_143244_";
            case "permanentStorage" -> "f_157493_";
            case "sectionStorage" -> "f_157495_";
            default -> throw new NoSuchFieldException(name);
        };
        return ObfuscationReflectionHelper.findField(declaring, srg).get(target);
    }

    public static void begin(MinecraftServer server) {
        if (server == null || !server.m_18695_()) return;
        owner = server;
        baseline = new MindArmyBaseline();
        done = false;
        pending = null;
        reads = null;
        index = null;
        entities = 0;
        MindArmyCensusData data = MindArmyCensusData.get(server.m_129783_());
        // Coverage is withdrawn before scanning so the census is not reported complete while the
        // baseline is still being built.
        data.invalidateCoverage();
        // Units already in the saved census are entered as disk observations.
        for (MindArmyCensus.Unit unit : data.units()) {
            baseline.disk(unit.unitId(), unit.mindId(), unit.detachmentId());
        }
        try {
            Path root = server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize();
            ArrayList<Source> found = new ArrayList<>();
            for (ServerLevel level : server.m_129785_()) {
                Object manager = field(level, "entityManager");
                EntityStorage storage = (EntityStorage) field(manager, "permanentStorage");
                // Each dimension's entities folder is resolved under the world root and normalized
                // so it matches the keys enumerate builds from walked paths.
                found.add(new Source(level, storage, DimensionType.m_196975_(level.m_46472_(), root).resolve(
                        "entities").normalize()));
            }
            sources = List.copyOf(found);
            refreshLive();
            // Captured in a local so the background task keeps its own list even if stopped resets
            // the static field.
            List<Source> capturedSources = sources;
            index = CompletableFuture.supplyAsync(() -> enumerate(root, capturedSources));
        } catch (Exception e) {
            LogUtils.getLogger().warn("Army census baseline incomplete", e);
            fail(server);
        }
    }

    private static List<Read> enumerate(Path root, List<Source> found) {
        HashMap<Path, Source> folders = new HashMap<>();
        found.forEach(source -> folders.put(source.folder(), source));
        ArrayList<Read> indexed = new ArrayList<>();
        int files = 0;
        // Walks at most 32 levels deep; every visited path, folders included, counts against
        // MAX_FILES.
        try (Stream<Path> paths = Files.walk(root, 32)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (++files > MAX_FILES) throw new IllegalStateException("world index budget");
                String name = path.getFileName().toString();
                // Only .mca files directly inside a folder named entities are considered.
                if (!name.endsWith(".mca") || path.getParent() == null
                        || !path.getParent().getFileName().toString().equals("entities")) continue;
                Source source = folders.get(path.getParent().toAbsolutePath().normalize());
                // An entities folder matching no known dimension fails the whole scan rather than
                // being skipped.
                if (source == null) throw new IllegalStateException("unavailable dimension entity storage");
                String[] parts = name.split("\\.");
                // Region names look like r.<x>.<z>.mca: "r.-1.2.mca" splits into four parts giving
                // region -1, 2; a non-numeric coordinate throws from parseInt.
                if (parts.length != 4 || !parts[0].equals("r")) throw new IllegalStateException("invalid region name");
                int rx = Integer.parseInt(parts[1]);
                int rz = Integer.parseInt(parts[2]);
                // Region header: 1024 location entries, non-zero when the chunk is stored
                ByteBuffer header = ByteBuffer.allocate(4096);
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                    // An empty region file holds no chunks.
                    if (channel.size() == 0L) continue;
                    // read may return fewer bytes than asked, so it loops until all 4096 header
                    // bytes are filled; end of file before that fails the scan.
                    while (header.hasRemaining()) {
                        if (channel.read(header) < 0)
                            throw new IllegalStateException("truncated region");
                    }
                }
                header.flip();
                for (int index = 0; index < 1024; index++) {
                    if (header.getInt() == 0) continue;
                    if (indexed.size() >= MAX_CHUNKS) throw new IllegalStateException("entity chunk budget");
                    // Entries run x-first in rows of 32: for region -1, 2 and index 33 the chunk
                    // is x = -32 + 1 = -31, z = 64 + 1 = 65; exact math throws on overflow instead
                    // of wrapping.
                    indexed.add(new Read(source, new ChunkPos(Math.addExact(Math.multiplyExact(rx, 32), index % 32),
                            Math.addExact(Math.multiplyExact(rz, 32), index / 32))));
                }
            }
            return indexed;
        } catch (Exception e) {
            // Wrapped so that join in advance rethrows it and the scan fails.
            throw new CompletionException(e);
        }
    }

    private static void refreshLive() throws ReflectiveOperationException {
        // Every entity in every section, skipped ones included, counts against MAX_ENTITIES; the
        // count restarts on each call.
        int observed = 0;
        for (Source source : sources) {
            Object manager = field(source.level(), "entityManager");
            @SuppressWarnings("unchecked")
            EntitySectionStorage<Entity> sections = (EntitySectionStorage<Entity>) field(manager, "sectionStorage");
            for (long section : sections.m_156857_()) {
                Iterator<Entity> iterator = sections.m_156888_(section).flatMap(EntitySection::m_156845_).iterator();
                while (iterator.hasNext()) {
                    Entity entity = iterator.next();
                    if (++observed > MAX_ENTITIES) throw new IllegalStateException("live census budget");
                    // Only Mob entities that are not mind entities are recorded.
                    if (!(entity instanceof Mob) || MindIdentityManager.isMindEntity(entity)) continue;
                    CompoundTag data = entity.getPersistentData();
                    // When the m_146911_ value is present and its m_146965_ check is true, the
                    // unit is recorded with a null mind instead of its affiliation.
                    boolean dead = entity.m_146911_() != null && entity.m_146911_().m_146965_();
                    baseline.live(entity.m_20148_(), dead ? null : MindAffiliationManager.getAffiliatedMindId(entity),
                            data.m_128403_("spore_ai_war_detachment")
                                    ? data.m_128342_("spore_ai_war_detachment") : null);
                }
            }
        }
    }

    public static void advance(MinecraftServer server) {
        // Ignores ticks for other servers, after completion, and when the m_18695_ check fails.
        if (owner != server || done || !server.m_18695_()) return;
        try {
            if (reads == null) {
                // Nothing happens until the background index is done; join rethrows its failure
                // into the catch below.
                if (index == null || !index.isDone()) return;
                reads = new ArrayDeque<>(index.join());
            }
            if (pending != null) {
                if (!pending.isDone()) return;
                Optional<CompoundTag> read = pending.join();
                pending = null;
                // An indexed chunk that now reads empty means stored data changed since indexing,
                // so the baseline cannot be trusted and the scan fails.
                if (read.isEmpty()) {
                    throw new IllegalStateException("indexed entity chunk unreadable or changed");
                }
                if (read.isPresent()) {
                    CompoundTag chunk = read.get();
                    // 9 and 10 are the NBT list and compound tag types; Entities must be a list
                    // whose elements, if any, are compounds.
                    if (!chunk.m_128425_("Entities", 9)) throw new IllegalStateException("missing entity list");
                    ListTag raw = (ListTag) chunk.m_128423_("Entities");
                    if (!raw.isEmpty() && raw.m_7264_() != 10)
                        throw new IllegalStateException("non-compound entity list");
                    ListTag list = chunk.m_128437_("Entities", 10);
                    if (list.size() > 1024) throw new IllegalStateException("per-chunk entity budget");
                    // Each top-level entity starts at depth 0; passengers recurse from there.
                    for (int index = 0; index < list.size(); index++) readEntity(list.m_128728_(index), 0);
                }
                // A finished read is handled on its own tick; the next read starts on a later
                // tick.
                return;
            }
            if (!reads.isEmpty()) {
                Read next = reads.removeFirst();
                pending = MindArmyStorageReader.read(next.source().storage(), next.pos());
                return;
            }
            // Live entities are scanned again after all disk reads so ones loaded or changed
            // during the scan are observed last.
            refreshLive();
            MindArmyCensusData data = MindArmyCensusData.get(server.m_129783_());
            data.installBaseline(baseline.finish());
            done = true;
            baseline = null;
        } catch (Exception e) {
            LogUtils.getLogger().warn("Army census baseline incomplete", e);
            fail(server);
        }
    }

    private static void readEntity(CompoundTag entity, int depth) {
        // Passenger nesting deeper than 32, or more than MAX_ENTITIES stored entities in the scan,
        // fails it.
        if (depth > 32 || ++entities > MAX_ENTITIES) throw new IllegalStateException("entity tree budget");
        if (entity.m_128441_("ForgeData") && !entity.m_128425_("ForgeData", 10))
            throw new IllegalStateException("invalid persistent data");
        // Passengers, when present, must be a list that is empty or holds compounds (type 10).
        if (entity.m_128441_("Passengers") && (!entity.m_128425_("Passengers", 9) || !((ListTag) entity.m_128423_("Passengers")).isEmpty()
                && ((ListTag) entity.m_128423_("Passengers")).m_7264_() != 10))
            throw new IllegalStateException("invalid passenger list");
        CompoundTag data = entity.m_128469_("ForgeData");
        String id = entity.m_128461_("id");
        // These entity ids are not counted as units; a hivetumor is excluded only when its data
        // carries a non-blank mind id.
        boolean core = id.equals("spore:proto") || id.equals("spore_ai:mind_girl")
                || id.equals("spore:hivetumor") && !data.m_128461_("spore_ai_mind_id").isBlank();
        for (String key : List.of("spore_ai_affiliated_mind_id", "spore_ai_helper_mind_id")) {
            // Each ownership key, when present, must be a string tag (type 8).
            if (data.m_128441_(key) && !data.m_128425_(key, 8)) throw new IllegalStateException("invalid ownership type");
            // Parse only to reject malformed ids
            if (!data.m_128461_(key).isBlank()) UUID.fromString(data.m_128461_(key));
        }
        UUID mind = MindAffiliationState.owner(data);
        // Only owned, non-excluded entities are recorded, and each must carry a UUID to key the
        // unit.
        if (mind != null && !core) {
            if (!entity.m_128403_("UUID"))
                throw new IllegalStateException("owned entity missing UUID");
            baseline.disk(entity.m_128342_("UUID"), mind, data.m_128403_("spore_ai_war_detachment")
                    ? data.m_128342_("spore_ai_war_detachment") : null);
        }
        ListTag passengers = entity.m_128437_("Passengers", 10);
        if (passengers.size() > 1024) throw new IllegalStateException("passenger budget");
        // Passengers go through the same checks one level deeper.
        for (int index = 0; index < passengers.size(); index++) readEntity(passengers.m_128728_(index), depth + 1);
    }

    private static void fail(MinecraftServer server) {
        // The partial baseline is marked failed before it is dropped; index is left set, but
        // advance stops at done and begin resets it.
        if (baseline != null) baseline.fail();
        MindArmyCensusData.get(server.m_129783_()).invalidateCoverage();
        done = true;
        baseline = null;
        pending = null;
        reads = null;
    }
}
