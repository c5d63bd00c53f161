/*
 * Connects the client side of the Create compatibility to a mod event bus: register builds the
 * drive renderer's partial models immediately, then subscribes one listener that binds the drive
 * block entity type to MindResonanceDriveRenderer and one that queues the Ponder plugin's
 * registration during client setup.
 */
package com.sx.sporeaimod.compat.create.client;

import com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration;
import com.sx.sporeaimod.compat.create.ponder.MindDrivePonderPlugin;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public final class CreateMindKineticsClient {
    private CreateMindKineticsClient() {}

    public static void register(Object context) {
        // The context arrives as Object, so anything but an IEventBus fails here with a
        // ClassCastException.
        IEventBus bus = (IEventBus) context;
        MindResonanceDriveRenderer.registerPartials();
        bus.addListener(CreateMindKineticsClient::registerRenderers);
        bus.addListener(CreateMindKineticsClient::setup);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer((BlockEntityType) CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get(),
                MindResonanceDriveRenderer::new);
    }

    private static void setup(FMLClientSetupEvent event) {
        event.enqueueWork(MindDrivePonderPlugin::register);
    }
}
