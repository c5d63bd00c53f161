// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network;

import java.util.function.BiConsumer;
import java.util.function.Function;

public class FriendlyByteBuf {
    public static interface Reader<T> extends Function<FriendlyByteBuf,T> {
    }
    public static interface Writer<T> extends BiConsumer<FriendlyByteBuf,T> {
    }
}
