package com.sx.sporeaimod;

import net.minecraft.client.gui.screens.Screen;

/** Configuration section screen for the War settings. */
final class WarConfigurationSectionScreen extends AIConfigurationSectionScreen {
    /**
     * Opens the shared section screen on the "War" section, passing false.
     */
    WarConfigurationSectionScreen(Screen parent) {
        super(parent, "War", false);
    }
}
