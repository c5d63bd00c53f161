// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * A component that can be styled and appended to (both change it and return it). A translation
 * missing from the language file shows its fallback, else its key followed by its arguments.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent literalOf(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null, new Object[0]);
    }

    static MutableComponent translatableOf(String key, String fallback, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key), fallback, args == null ? new Object[0] : args);
    }

    /** withStyle(ChatFormatting): a colour replaces the colour, a format is added. */
    public MutableComponent m_130940_(ChatFormatting formatting) {
        if (formatting.isColor()) {
            color = formatting;
        } else {
            formats.add(formatting);
        }
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formattings) {
        for (ChatFormatting formatting : formattings) m_130940_(formatting);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting formatting) {
        return m_130940_(formatting);
    }

    public MutableComponent withStyle(ChatFormatting... formattings) {
        return m_130944_(formattings);
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling));
        return this;
    }

    public MutableComponent append(Component sibling) {
        return m_7220_(sibling);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : translate());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    private String translate() {
        Language language = Language.getInstance();
        if (!language.has(key) && fallback == null) {
            if (args.length == 0) return key;
            // A key missing from the language with no fallback but with arguments shows here as
            // the key followed by its arguments, for example "chat.x (a, b)". Minecraft shows the
            // bare key and drops the arguments.
            StringBuilder out = new StringBuilder(key).append(" (");
            for (int i = 0; i < args.length; i++) out.append(i > 0 ? ", " : "").append(argText(args[i]));
            return out.append(')').toString();
        }
        String template = fallback == null ? language.getOrDefault(key) : language.getOrDefault(key, fallback);
        try {
            return format(template);
        } catch (IllegalArgumentException badTemplate) {
            return template;
        }
    }

    /** Fills %s, %n$s and %% as Minecraft's translations do. */
    private String format(String template) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = FORMAT.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find(end)) {
            out.append(template, end, matcher.start());
            end = matcher.end();
            String conversion = matcher.group(2);
            if ("%".equals(conversion) && "%%".equals(matcher.group())) {
                out.append('%');
                continue;
            }
            if (!"s".equals(conversion)) throw new IllegalArgumentException("Unsupported format: " + matcher.group());
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index);
            out.append(argText(args[index]));
        }
        return out.append(template.substring(Math.min(end, template.length()))).toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component component ? component.getString() : String.valueOf(arg);
    }

    String text() {
        return text;
    }

    String key() {
        return key;
    }

    String fallback() {
        return fallback;
    }

    Object[] args() {
        return args;
    }

    List<Component> siblings() {
        return Collections.unmodifiableList(siblings);
    }

    ChatFormatting color() {
        return color;
    }

    Set<ChatFormatting> formats() {
        return Collections.unmodifiableSet(formats);
    }

    boolean isPlainLiteral() {
        return key == null && siblings.isEmpty() && color == null && formats.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args)
                && siblings.equals(other.siblings) && color == other.color && formats.equals(other.formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), siblings, color, formats);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(key == null ? "literal{" + text + "}"
                : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}");
        if (color != null || !formats.isEmpty()) out.append("[style={color=").append(color).append(", formats=")
                .append(formats).append("}]");
        if (!siblings.isEmpty()) out.append("[siblings=").append(siblings).append(']');
        return out.toString();
    }
}
