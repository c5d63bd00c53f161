// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.resource.pojo.data.gun;

import com.tacz.guns.api.item.gun.FireMode;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A gun's firing data: rounds per minute and the interval between burst rounds. */
public class GunData {
    private final int roundsPerMinute;
    private final long burstShootInterval;

    public GunData(int roundsPerMinute, long burstShootInterval) {
        this.roundsPerMinute = roundsPerMinute;
        this.burstShootInterval = burstShootInterval;
    }

    /** Milliseconds between shots. */
    public long getShootInterval(LivingEntity shooter, FireMode fireMode, ItemStack gunItem) {
        return roundsPerMinute <= 0 ? 1L : 60_000L / roundsPerMinute;
    }

    public long getBurstShootInterval() {
        return burstShootInterval;
    }
}
