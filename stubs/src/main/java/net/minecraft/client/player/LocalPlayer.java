// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.LogicalSide;

/**
 * The client's own player. In this single-JVM stand-in it is the twin of the server's player
 * (same id, UUID and name) and follows it each client tick instead of moving by itself; its
 * vehicle is its twin's. Closing a menu closes the twin's as the close packet would.
 */
public class LocalPlayer extends AbstractClientPlayer {
    private final Minecraft minecraft;
    private final Player twin;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, Player twin) {
        super(level, twin.getGameProfile());
        this.minecraft = minecraft;
        this.twin = twin;
        follow();
    }

    /** Stand-in: takes its twin's position, rotation, motion, pose, health, selected hotbar slot, equipment and tick count. */
    public void follow() {
        m_7678_(twin.m_20185_(), twin.m_20186_(), twin.m_20189_(), twin.m_146908_(), twin.m_146909_());
        f_19854_ = twin.f_19854_;
        f_19855_ = twin.f_19855_;
        f_19856_ = twin.f_19856_;
        f_19859_ = twin.f_19859_;
        f_19860_ = twin.f_19860_;
        m_5616_(twin.f_20885_);
        f_20883_ = twin.f_20883_;
        m_20256_(twin.m_20184_());
        m_20124_(twin.m_20089_());
        m_21153_(twin.m_21223_());
        m_150109_().f_35977_ = twin.m_150109_().f_35977_;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            m_8061_(slot, twin.m_6844_(slot).m_41777_());
        }
        f_19797_ = twin.f_19797_;
    }

    @Override
    public boolean m_7578_() {
        return true;
    }

    @Override
    public Entity m_20202_() {
        return twin.m_20202_();
    }

    @Override
    public boolean m_20159_() {
        return twin.m_20159_();
    }

    /** closeContainer: the server closes the twin's menu (next server tick), the client its screen */
    @Override
    public void m_6915_() {
        int containerId = f_36096_.f_38840_;
        standin.Network.enqueue(LogicalSide.SERVER, () -> {
            if (twin.f_36096_ != twin.f_36095_ && twin.f_36096_.f_38840_ == containerId) {
                twin.m_6915_();
            }
        });
        super.m_6915_();
        minecraft.m_91152_(null);
    }
}
