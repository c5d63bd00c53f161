/*
 * Re-exposes the home protection toggle and radius under their own class; both fields are the very
 * objects held by HiveConfig.
 */
package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

public final class HomeProtectionConfig {
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOME_PROTECTION =
            HiveConfig.ENABLE_HOME_PROTECTION;

    public static final ForgeConfigSpec.IntValue HOME_PROTECTION_RADIUS =
            HiveConfig.HOME_PROTECTION_RADIUS;

    private HomeProtectionConfig() {
    }
}
