// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own registry entries. */
public class ForgeMod {
    public static final RegistryObject<FluidType> WATER_TYPE =
            RegistryObject.present(new ResourceLocation("minecraft", "water"), new FluidType("block.minecraft.water"));

    private ForgeMod() {
    }
}
