// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;

/**
 * A server player no client is behind (used by mods to act as a player). As in Forge: it is not in
 * the level's player list, does not tick, cannot be hurt or die, and messages to it are dropped;
 * packets sent to it go to a connection nobody reads.
 */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.m_7654_(), level, name);
        this.f_8906_ = new ServerGamePacketListenerImpl(level.m_7654_(), this);
    }

    @Override
    public void m_213846_(Component message) {
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
    }

    @Override
    public void m_8119_() {
    }
}
