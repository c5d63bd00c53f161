// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** An NBT value. Type ids as in Minecraft (1 byte ... 12 long array; 99 = any number in contains). */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_LONG_ARRAY = 12;
    int TAG_ANY_NUMERIC = 99;

    /** The type id. */
    byte getId();

    /** copy: a deep copy. */
    Tag m_6426_();

    /** The payload in NBT's binary form (no type id, no name). */
    void write(DataOutput output) throws IOException;

    /** The value as text: a string's own text, any other tag's SNBT. */
    default String getAsString() {
        return toString();
    }
}
