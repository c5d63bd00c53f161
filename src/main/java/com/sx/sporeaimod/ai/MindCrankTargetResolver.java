package com.sx.sporeaimod.ai;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Finds the hand crank a Mind should work at. The crank blocks belong to an optional integration,
 * which registers the resolver; without one nothing is found.
 */
public final class MindCrankTargetResolver {
    @FunctionalInterface
    public interface Resolver {
        BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos);
    }

    private static Resolver resolver;

    private MindCrankTargetResolver() {
    }

    /** Replaces any earlier resolver; null is refused. */
    public static void register(Resolver resolver) {
        MindCrankTargetResolver.resolver = Objects.requireNonNull(resolver);
    }

    /** The crank position to work at, or null when none is found or no resolver is registered. */
    public static BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos) {
        Resolver current = resolver;
        return current == null ? null : current.resolve(player, mindId, preferredPos);
    }
}
