// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The client's view of one dimension. In this single-JVM stand-in it shows the server level of
 * the same dimension: its blocks, time and entities are read from there (no copies are synced),
 * except the client's own player, which lives in this level and stands in for its server twin.
 */
public class ClientLevel extends net.minecraft.world.level.Level {
    /** The client level whose tick or frame is running, null between them. */
    private static ClientLevel showing;
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.m_46472_(), true);
        this.source = source;
    }

    /**
     * Stand-in: runs a client tick or draws a frame of this level. The client shows the server's own
     * entities; meanwhile each of them reports this level as its level, as the client's copy of it
     * would. What the client sends the server (payloads, closing a menu) is handled on the server's
     * next tick (standin.Network), outside this.
     */
    public void show(Runnable work) {
        ClientLevel previous = showing;
        showing = this;
        try {
            work.run();
        } finally {
            showing = previous;
        }
    }

    /** Stand-in: the level an entity of the given level reports, the showing client level when it shows that level. */
    public static net.minecraft.world.level.Level seenFrom(net.minecraft.world.level.Level level) {
        ClientLevel shown = showing;
        return shown != null && level != null && shown.source == level ? shown : level;
    }

    /** Stand-in: the server level this client level shows. */
    public ServerLevel source() {
        return source;
    }

    /** addPlayer: the client's player joins (EntityJoinLevelEvent on the client side) */
    public void m_104630_(int id, AbstractClientPlayer player) {
        player.m_20234_(id);
        m_7967_(player);
    }

    /** entitiesForRendering */
    public Iterable<Entity> m_104735_() {
        return m_6249_(null, everywhere(), null);
    }

    @Override
    public Entity m_6815_(int id) {
        Entity own = super.m_6815_(id);
        return own != null ? own : source.m_6815_(id);
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = super.m_6249_(except, box, filter);
        Set<UUID> own = ownUuids();
        for (Entity entity : source.m_6249_(except, box, filter)) {
            if (!own.contains(entity.m_20148_())) {
                found.add(entity);
            }
        }
        return found;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = super.m_6443_(type, box, filter);
        Set<UUID> own = ownUuids();
        for (T entity : source.m_6443_(type, box, filter)) {
            if (!own.contains(entity.m_20148_())) {
                found.add(entity);
            }
        }
        return found;
    }

    private Set<UUID> ownUuids() {
        Set<UUID> uuids = new HashSet<>();
        for (Entity entity : liveEntities()) {
            uuids.add(entity.m_20148_());
        }
        return uuids;
    }

    private static AABB everywhere() {
        return new AABB(-3.0E7, -4096.0, -3.0E7, 3.0E7, 4096.0, 3.0E7);
    }

    @Override
    public long m_46467_() {
        return source.m_46467_();
    }

    @Override
    public long m_46468_() {
        return source.m_46468_();
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return source.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return source.m_7702_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return source.m_6924_(type, x, z);
    }

    /** getSharedSpawnPos */
    public BlockPos m_220360_() {
        return source.m_220360_();
    }

    /** addParticle: made by the particle engine (and noted for the console's draw line) */
    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        standin.ClientHost.particle(particle, x, y, z);
        Minecraft.m_91087_().f_91061_.m_107370_(particle, x, y, z, dx, dy, dz);
    }

    /** removeEntity: the entity with that id leaves this level */
    public void m_171642_(int id, Entity.RemovalReason reason) {
        Entity entity = super.m_6815_(id);
        if (entity != null) {
            entity.m_142467_(reason);
            removeEntity(entity);
        }
    }

    @Override
    public String toString() {
        return "ClientLevel[" + m_46472_().m_135782_() + "]";
    }
}
