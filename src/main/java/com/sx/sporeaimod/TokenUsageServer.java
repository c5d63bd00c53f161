/*
 * Ties the TokenUsageLedger.SERVER session to the server lifecycle: startSession runs when the
 * server has started, and stopSession runs after it has stopped.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class TokenUsageServer {
    private TokenUsageServer() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        TokenUsageLedger.SERVER.startSession();
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TokenUsageLedger.SERVER.stopSession();
    }
}
