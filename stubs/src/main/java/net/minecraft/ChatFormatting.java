// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

/** The colours and formats the code styles text with. */
public enum ChatFormatting implements StringRepresentable {
    DARK_RED('4', 0xAA0000),
    DARK_PURPLE('5', 0xAA00AA),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null),
    BOLD('l', null),
    ITALIC('o', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** A format (bold, italic...) rather than a colour. */
    public boolean isFormat() {
        return color == null;
    }

    public boolean isColor() {
        return color != null;
    }

    /** The lower-case name ("dark_red"). */
    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** getByName: null for an unknown name. */
    public static ChatFormatting getByName(String name) {
        if (name == null) return null;
        for (ChatFormatting formatting : values()) {
            if (formatting.getName().equals(name.toLowerCase(Locale.ROOT))) return formatting;
        }
        return null;
    }

    @Override
    public String m_7912_() {
        return getName();
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
