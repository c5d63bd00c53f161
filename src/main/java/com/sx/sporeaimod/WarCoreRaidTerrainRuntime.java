/*
 * Looks up a block state by dimension name and packed position without going beyond the server's
 * level and chunk lookup. Any missing piece gives an empty Optional instead of an exception.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Reads block states from already loaded chunks for raid terrain checks. */
public final class WarCoreRaidTerrainRuntime {
    private WarCoreRaidTerrainRuntime() {
    }

    public static Optional<BlockState> readLoaded(MinecraftServer server, String dimension, long position) {
        if (server == null || !server.m_18695_() || dimension == null) return Optional.empty();
        ResourceLocation location = ResourceLocation.m_135820_(dimension);
        if (location == null) return Optional.empty();
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, location));
        if (level == null) return Optional.empty();
        BlockPos pos = BlockPos.m_122022_(position);
        // Positions outside the level's height range or its world border are refused before any
        // chunk lookup.
        if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) return Optional.empty();
        // Shifting right by 4 floors toward negative infinity, so x = -1 maps to chunk -1 and x =
        // 17 to chunk 1; a null chunk result gives an empty Optional.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Optional.empty() : Optional.of(chunk.m_8055_(pos));
    }
}
