/*
 * Wraps a Forge NetworkEvent.Context so payload handlers see only the sending player and
 * main-thread work queueing.
 */
package com.sx.sporeaimod.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

public final class PayloadContext {
    private final NetworkEvent.Context context;

    PayloadContext(NetworkEvent.Context context) {
        this.context = context;
    }

    /**
     * This can be null when no sender is attached. PayloadRegistrar drops server-bound messages
     * with a null sender before any handler runs.
     */
    public Player player() {
        return context.getSender();
    }

    public CompletableFuture<Void> enqueueWork(Runnable work) {
        return context.enqueueWork(work);
    }
}
