// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.tacz.guns.api;

import com.tacz.guns.resource.index.CommonGunIndex;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Lookups into the loaded gun packs. */
public class TimelessAPI {
    private TimelessAPI() {
    }

    /** No gun pack is loaded in the stand-in, so no gun id has an index. */
    public static Optional<CommonGunIndex> getCommonGunIndex(ResourceLocation gunId) {
        return Optional.empty();
    }
}
