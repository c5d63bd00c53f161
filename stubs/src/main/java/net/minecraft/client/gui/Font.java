// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/**
 * Text measuring without glyphs: every visible character is {@link #CHAR_WIDTH} pixels wide,
 * formatting codes (section sign plus one character) take no room.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        return visibleLength(text) * CHAR_WIDTH;
    }

    /** plainSubstrByWidth: the longest prefix whose width is at most maxWidth */
    public String m_92834_(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int size = Character.charCount(cp);
            if (cp == '\u00a7' && i + size < text.length()) {
                i += size + Character.charCount(text.codePointAt(i + size));
                continue;
            }
            if (width + CHAR_WIDTH > maxWidth) {
                break;
            }
            width += CHAR_WIDTH;
            i += size;
        }
        return text.substring(0, i);
    }

    /** split: word-wraps the text into lines no wider than maxWidth (explicit newlines break too) */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : plain(text).split("\n", -1)) {
            String rest = paragraph;
            while (m_92895_(rest) > maxWidth) {
                String head = m_92834_(rest, Math.max(maxWidth, CHAR_WIDTH));
                int space = head.lastIndexOf(' ');
                if (space > 0) {
                    head = head.substring(0, space);
                }
                lines.add(FormattedCharSequence.forward(head));
                rest = rest.substring(head.length()).stripLeading();
            }
            lines.add(FormattedCharSequence.forward(rest));
        }
        return lines;
    }

    private static String plain(FormattedText text) {
        return text == null ? "" : text.getString();
    }

    private static int visibleLength(String text) {
        if (text == null) {
            return 0;
        }
        int count = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            int size = Character.charCount(cp);
            if (cp == '\u00a7' && i + size < text.length()) {
                i += size + Character.charCount(text.codePointAt(i + size));
                continue;
            }
            count++;
            i += size;
        }
        return count;
    }
}
