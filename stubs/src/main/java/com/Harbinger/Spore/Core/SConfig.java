// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Core;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;

/** The Spore mod's server config (spore-server.toml), registered by the host's loader. */
public final class SConfig {
    public static final Server SERVER;
    private static final ForgeConfigSpec SERVER_SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        SERVER = new Server(builder);
        SERVER_SPEC = builder.build();
    }

    private SConfig() {
    }

    /** Registers the server config for the spore mod, before the configs are loaded. */
    public static void register() {
        new ModConfig(ModConfig.Type.SERVER, SERVER_SPEC, ModList.get().getModContainerById("spore").orElseThrow());
    }

    /** The server values. */
    public static final class Server {
        /** The growth at which a hive tumour hatches a Proto (one growth point a second). */
        public final ForgeConfigSpec.IntValue htumor_timer;

        Server(ForgeConfigSpec.Builder builder) {
            htumor_timer = builder.defineInRange("htumor_timer", 300, 1, 100000);
        }
    }
}
