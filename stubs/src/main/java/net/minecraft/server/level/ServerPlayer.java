// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;

/**
 * A player on the server. The messages it receives (system messages and client messages, chat or
 * action bar) are kept in order in {@link #receivedMessages()} for the host console and tests. Its
 * permission level is set by the host ({@link #setPermissionLevel}); its connection is set by
 * whoever logs it in.
 */
public class ServerPlayer extends Player {
    /** server */
    public final MinecraftServer f_8924_;
    public final MinecraftServer server;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Component> receivedMessages = new ArrayList<>();
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.server = server;
    }

    /** getAdvancements */
    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return advancements;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return (ServerLevel) ownLevel();
    }

    public ServerLevel serverLevel() {
        return m_284548_();
    }

    /** setServerLevel: the player now belongs to that level. */
    public void m_284127_(ServerLevel level) {
        m_284535_(level);
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /**
     * tick: a passenger holding sneak wants to stop riding (a listener of the dismount may keep it
     * seated); the player tick, then the open menu sends its changes to the client, and closes when
     * no longer valid (e.g. too far from its container).
     */
    @Override
    public void m_8119_() {
        if (m_20159_() && m_6144_()) {
            m_8127_();
        }
        super.m_8119_();
        f_36096_.m_38946_();
        if (!f_36096_.m_6875_(this)) {
            m_6915_();
        }
    }

    /** closeContainer: the open menu is told it is removed, then the inventory menu is the open one. */
    @Override
    public void m_6915_() {
        if (f_36096_ != f_36095_) {
            f_36096_.m_6877_(this);
        }
        super.m_6915_();
    }

    /**
     * Stand-in: the movement input the player's client sends each tick while it holds the keys:
     * sideways (xxa, left positive) and forward (zza) impulses, each -1..1, and the jump key.
     */
    public void setInput(float strafe, float forward, boolean jump) {
        f_20900_ = Math.max(-1.0F, Math.min(1.0F, strafe));
        f_20902_ = Math.max(-1.0F, Math.min(1.0F, forward));
        f_20899_ = jump;
    }

    /** Stand-in: the permission level the server grants this player (0..4; ops have 4). */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    @Override
    protected int m_8088_() {
        return permissionLevel;
    }

    @Override
    public void m_213846_(Component message) {
        receivedMessages.add(message);
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    /** Stand-in: every message this player received, oldest first (the host may clear it). */
    public List<Component> receivedMessages() {
        return receivedMessages;
    }

    @Override
    public boolean m_6999_() {
        return true;
    }

    @Override
    public boolean m_7028_() {
        return true;
    }

    /**
     * teleportTo into another level: the player leaves its vehicle and its level's list, and joins
     * the target level at the given place (see ServerLevel for the lists).
     */
    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == m_9236_()) {
            return super.m_264318_(level, x, y, z, relative, yRot, xRot);
        }
        m_8127_();
        m_20153_();
        m_284127_(level);
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        return true;
    }
}
