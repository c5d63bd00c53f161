/*
 * register adds a fresh plugin to PonderIndex; its registerScenes adds one storyboard under
 * spore_ai:mind_resonance_drive, using the mind_resonance_drive schematic path and building the
 * scene with MindDriveScenes.binding.
 */
package com.sx.sporeaimod.compat.create.ponder;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.resources.ResourceLocation;

public final class MindDrivePonderPlugin implements PonderPlugin {
    public static void register() {
        PonderIndex.addPlugin(new MindDrivePonderPlugin());
    }

    @Override public String getModId() { return "spore_ai"; }
    @Override public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.addStoryBoard(new ResourceLocation(getModId(), "mind_resonance_drive"),
                "mind_resonance_drive", MindDriveScenes::binding);
    }
}
