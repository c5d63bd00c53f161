// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.catnip.render;

import java.util.HashMap;
import java.util.Map;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

/** Buffers of partial models, made once per model and block state. */
public class CachedBuffers {
    private static final Map<PartialModel, Map<BlockState, SuperByteBuffer>> PARTIALS = new HashMap<>();

    private CachedBuffers() {
    }

    /** The buffer of the partial model for that block state. */
    public static SuperByteBuffer partial(PartialModel partial, BlockState state) {
        return PARTIALS.computeIfAbsent(partial, key -> new HashMap<>())
                .computeIfAbsent(state, key -> new SuperByteBuffer());
    }
}
