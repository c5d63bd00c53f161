// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: value, cursor, maximum length, responder (told of every change)
 * and hint. Takes typed characters and editing keys while focused and editable.
 */
public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean isEditable = true;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** setValue: cut to the maximum length */
    public void m_94144_(String text) {
        // Unlike the game, no filter predicate is checked here, so the text is taken, cut and
        // reported to the responder.
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange(value);
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursorPos = Math.min(cursorPos, value.length());
            onValueChange(value);
        }
    }

    /** setEditable */
    public void m_94186_(boolean editable) {
        isEditable = editable;
    }

    /** setHint */
    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** insertText: at the cursor, as far as the maximum length allows */
    public void m_94164_(String text) {
        String filtered = allowedOnly(text);
        int room = maxLength - value.length();
        if (room <= 0) {
            return;
        }
        if (filtered.length() > room) {
            filtered = filtered.substring(0, room);
        }
        // The game's version first replaces any selected text; this stub has no selection.
        value = value.substring(0, cursorPos) + filtered + value.substring(cursorPos);
        cursorPos += filtered.length();
        onValueChange(value);
    }

    /** deleteChars: removes count characters after (positive) or before (negative) the cursor */
    public void m_94180_(int count) {
        if (value.isEmpty()) {
            return;
        }
        int end = Math.max(0, Math.min(value.length(), cursorPos + count));
        int from = Math.min(cursorPos, end);
        int to = Math.max(cursorPos, end);
        if (from == to) {
            return;
        }
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange(value);
    }

    /** canConsumeInput */
    public boolean m_94204_() {
        return f_93624_ && m_93696_() && isEditable;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (isAllowed(codePoint)) {
            m_94164_(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Only these six keys work here; the game's field also handles Ctrl with A, C, V and X,
        // Shift selection, and Ctrl for whole-word moves and deletes.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> m_94180_(-1);
            case GLFW.GLFW_KEY_DELETE -> m_94180_(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        // Unlike the game, which measures the shown text from its scroll position, this takes a
        // fixed six pixels per character from the start of the value.
        int offset = (int) (mouseX - m_252754_() - 4) / Font.CHAR_WIDTH;
        cursorPos = Math.max(0, Math.min(value.length(), offset));
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int textY = m_252907_() + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, m_252754_() + 4, textY, 0x707070, true);
        } else {
            graphics.m_280488_(font, font.m_92834_(value, f_93618_ - 8), m_252754_() + 4, textY, isEditable ? 0xE0E0E0 : 0x707070);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    private void onValueChange(String newValue) {
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    private static boolean isAllowed(char c) {
        return c != '\u00a7' && c >= ' ' && c != 127;
    }

    private static String allowedOnly(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (isAllowed(c)) {
                out.append(c);
            }
        }
        return out.toString();
    }
}
