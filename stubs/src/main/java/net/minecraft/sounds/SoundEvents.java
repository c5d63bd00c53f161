// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the code names, registered under their vanilla ids. The ids of the SRG-named
 * constants are the best reading of the 1.20.1 mappings.
 */
public class SoundEvents {
    /** ENDER_DRAGON_GROWL */
    public static final SoundEvent f_11860_ = register("entity.ender_dragon.growl");
    /** EVOKER_PREPARE_SUMMON */
    public static final SoundEvent f_11894_ = register("entity.evoker.prepare_summon");
    /** GENERIC_EXPLODE */
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    /** GUARDIAN_AMBIENT */
    public static final SoundEvent f_11983_ = register("entity.guardian.ambient");
    /** LIGHTNING_BOLT_THUNDER */
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    /** WITHER_SHOOT */
    public static final SoundEvent f_12555_ = register("entity.wither.shoot");
    /** WITHER_SPAWN */
    public static final SoundEvent f_12556_ = register("entity.wither.spawn");
    /** SCULK_CATALYST_BLOOM */
    public static final SoundEvent f_215740_ = register("block.sculk_catalyst.bloom");
    /** WARDEN_HEARTBEAT */
    public static final SoundEvent f_215762_ = register("entity.warden.heartbeat");

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
