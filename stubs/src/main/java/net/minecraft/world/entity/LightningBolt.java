// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A lightning strike: on its first tick it strikes the entities within 3 blocks (unless visual
 * only), then it lasts a few ticks and discards itself.
 */
public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    /** setVisualOnly */
    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (f_19797_ == 1 && !visualOnly && m_9236_() instanceof ServerLevel level) {
            for (Entity entity : level.m_6249_(this, m_20191_().m_82400_(3.0D), Entity::m_6084_)) {
                entity.m_8038_(level, this);
            }
        }
        if (--life < 0) {
            m_146870_();
        }
    }
}
