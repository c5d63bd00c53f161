// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import net.minecraft.ChatFormatting;

/**
 * Chat text: a literal or a translation key with arguments, a style and appended siblings.
 * getString gives the plain text, translation keys resolved by net.minecraft.locale.Language.
 */
public interface Component extends FormattedText {
    /** literal */
    static MutableComponent m_237113_(String text) {
        return MutableComponent.literalOf(text);
    }

    static MutableComponent literal(String text) {
        return m_237113_(text);
    }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.translatableOf(key, null, new Object[0]);
    }

    /** translatable(key, args) */
    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.translatableOf(key, null, args);
    }

    /** translatableWithFallback(key, fallback) */
    static MutableComponent m_264568_(String key, String fallback) {
        return MutableComponent.translatableOf(key, fallback, new Object[0]);
    }

    /** translatableWithFallback(key, fallback, args) */
    static MutableComponent m_264642_(String key, String fallback, Object... args) {
        return MutableComponent.translatableOf(key, fallback, args);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return MutableComponent.literalOf("");
    }

    /** JSON in Minecraft's text format ({"text": ...} / {"translate": ..., "with": [...]}, style, "extra"). */
    public class Serializer {
        /** toJson */
        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        /** fromJson: null for a JSON null. */
        public static MutableComponent m_130701_(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJsonTree(element);
        }

        private static JsonElement toJsonTree(Component component) {
            if (!(component instanceof MutableComponent mutable)) return new JsonPrimitive(component.getString());
            JsonObject json = new JsonObject();
            if (mutable.key() == null) {
                json.addProperty("text", mutable.text());
            } else {
                json.addProperty("translate", mutable.key());
                if (mutable.fallback() != null) json.addProperty("fallback", mutable.fallback());
                if (mutable.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : mutable.args()) {
                        with.add(arg instanceof Component c ? toJsonTree(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            }
            if (mutable.color() != null) json.addProperty("color", mutable.color().getName());
            for (ChatFormatting format : mutable.formats()) json.addProperty(format.getName(), true);
            if (!mutable.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : mutable.siblings()) extra.add(toJsonTree(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent fromJsonTree(JsonElement element) {
            if (element.isJsonPrimitive()) return Component.m_237113_(element.getAsString());
            if (element.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    MutableComponent component = fromJsonTree(part);
                    if (result == null) result = component; else result.m_7220_(component);
                }
                if (result == null) throw new JsonParseException("Unexpected empty array of components");
                return result;
            }
            if (!element.isJsonObject()) throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            JsonObject json = element.getAsJsonObject();
            MutableComponent result;
            if (json.has("text")) {
                result = Component.m_237113_(json.get("text").getAsString());
            } else if (json.has("translate")) {
                String fallback = json.has("fallback") ? json.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        MutableComponent arg = fromJsonTree(with.get(i));
                        args[i] = arg.isPlainLiteral() ? arg.text() : arg;
                    }
                }
                result = MutableComponent.translatableOf(json.get("translate").getAsString(), fallback, args);
            } else {
                // Objects whose content is given by keys such as "keybind", "score", "selector" or
                // "nbt" throw here, whereas Minecraft's serializer reads them into components of
                // those kinds.
                throw new JsonParseException("Don't know how to turn " + element + " into a Component");
            }
            // Only named ChatFormatting colours are read, so a hex colour such as "#FF0000" finds
            // no match and is dropped, whereas Minecraft keeps it as an RGB colour. Style keys
            // such as "clickEvent", "hoverEvent", "insertion" and "font" are also ignored here,
            // though Minecraft reads them.
            if (json.has("color")) {
                ChatFormatting color = ChatFormatting.getByName(json.get("color").getAsString());
                if (color != null && color.isColor()) result.m_130940_(color);
            }
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                ChatFormatting format = ChatFormatting.getByName(entry.getKey());
                if (format != null && format.isFormat() && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsBoolean()) {
                    result.m_130940_(format);
                }
            }
            if (json.has("extra")) {
                for (JsonElement sibling : json.getAsJsonArray("extra")) result.m_7220_(fromJsonTree(sibling));
            }
            return result;
        }
    }
}
