// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Names a capability by its value type: made as an anonymous subclass, new CapabilityToken<T>(){}. */
public abstract class CapabilityToken<T> {
    /** The value type's name, read from the anonymous subclass's type argument. */
    String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return type instanceof Class<?> plain ? plain.getName() : type.getTypeName();
    }
}
