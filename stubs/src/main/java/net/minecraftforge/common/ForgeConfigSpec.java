// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common;

import java.util.function.Supplier;
import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    public static class BooleanValue extends ForgeConfigSpec.ConfigValue<Boolean> {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> implements Supplier<T> {
        @Override
        public T get() {
            return null;
        }
    }
    public static class DoubleValue extends ForgeConfigSpec.ConfigValue<Double> {
    }
    public static class EnumValue<T> extends ForgeConfigSpec.ConfigValue<T> {
    }
    public static class IntValue extends ForgeConfigSpec.ConfigValue<Integer> {
    }
}
