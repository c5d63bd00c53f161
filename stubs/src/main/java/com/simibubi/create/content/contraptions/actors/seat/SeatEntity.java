// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The invisible vehicle of a seated entity; gone once empty or once the seat block is gone. */
public class SeatEntity extends Entity {
    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** What is added to a passenger's height on the seat (none for any passenger here). */
    public static double getCustomEntitySeatOffset(Entity passenger) {
        return 0.0D;
    }

    @Override
    public void m_8119_() {
        if (m_9236_().m_5776_()) {
            return;
        }
        boolean blockPresent = m_9236_().m_8055_(m_20183_()).m_60734_() instanceof SeatBlock;
        if (m_20160_() && blockPresent) {
            return;
        }
        m_146870_();
    }

    @Override
    public double m_6048_() {
        return 0.0D;
    }

    @Override
    protected void m_7332_(Entity passenger) {
        passenger.m_6034_(m_20185_(), m_20186_() + m_6048_() + passenger.m_6049_() + getCustomEntitySeatOffset(passenger),
                m_20189_());
    }
}
