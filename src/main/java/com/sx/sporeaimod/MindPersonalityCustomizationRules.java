package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Limits on a mind's custom style traits and advanced script. A style name is 1..8 letters or
 * digits (any script) with single inner spaces, '-', '_' or '·' allowed; names are unique ignoring
 * case; at most 6 traits, strengths clamped to 0..100. The script is one line of at most 160 code
 * points without control characters (line breaks included), invisible formatting characters or
 * '§'; it may be empty. Names and script are trimmed first and lengths count code points.
 */
public final class MindPersonalityCustomizationRules {
    private static final int MAX_STYLE_TRAITS = 6;
    private static final int MAX_STYLE_NAME_LENGTH = 8;
    private static final int MAX_ADVANCED_SCRIPT_LENGTH = 160;

    private MindPersonalityCustomizationRules() {
    }

    public enum Error {
        NONE,
        INVALID_STYLE_TRAIT,
        TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT,
        INVALID_ADVANCED_SCRIPT
    }

    /**
     * A valid result holds the normalised traits (immutable, same order) and script; an invalid one
     * holds the first error found, checked in the order count, names, duplicates, script.
     */
    public record Validation(boolean valid, Error error, List<MindPersonalityStyleTrait> styleTraits,
                             String advancedScript) {
        private static Validation failed(Error error) {
            return new Validation(false, error, List.of(), "");
        }
    }

    /** A null list or script counts as empty. */
    public static Validation validate(List<MindPersonalityStyleTrait> traits, String advancedScript) {
        List<MindPersonalityStyleTrait> input = traits == null ? List.of() : traits;
        if (input.size() > MAX_STYLE_TRAITS) return Validation.failed(Error.TOO_MANY_STYLE_TRAITS);
        List<MindPersonalityStyleTrait> normalized = new ArrayList<>(input.size());
        Set<String> seen = new HashSet<>();
        for (MindPersonalityStyleTrait trait : input) {
            String name = trait == null ? "" : normalizeStyleName(trait.name());
            int length = name.codePointCount(0, name.length());
            if (length < 1 || length > MAX_STYLE_NAME_LENGTH || !name.codePoints().allMatch(
                    MindPersonalityCustomizationRules::isStyleNameCharacter)) {
                return Validation.failed(Error.INVALID_STYLE_TRAIT);
            }
            if (!seen.add(name.toLowerCase(Locale.ROOT))) return Validation.failed(Error.DUPLICATE_STYLE_TRAIT);
            normalized.add(new MindPersonalityStyleTrait(name, Math.max(0, Math.min(100, trait.strength()))));
        }
        String script = advancedScript == null ? "" : advancedScript.strip();
        if (script.codePointCount(0, script.length()) > MAX_ADVANCED_SCRIPT_LENGTH
                || !script.codePoints().allMatch(MindPersonalityCustomizationRules::isScriptCharacter)) {
            return Validation.failed(Error.INVALID_ADVANCED_SCRIPT);
        }
        return new Validation(true, Error.NONE, List.copyOf(normalized), script);
    }

    /**
     * The legacy template turned into an advanced script: its lines joined by single spaces, then
     * validated as a script with no traits.
     */
    public static Validation validateLegacyTemplate(String legacyTemplate) {
        return validate(List.of(), collapseWhitespace(legacyTemplate));
    }

    public static boolean hasLegacyTemplate(String legacyTemplate) {
        return legacyTemplate != null && !legacyTemplate.isBlank();
    }

    /** Trimmed, with whitespace runs collapsed to one space; "" for null. */
    public static String normalizeStyleName(String raw) {
        return collapseWhitespace(raw);
    }

    private static String collapseWhitespace(String raw) {
        return raw == null ? "" : raw.strip().replaceAll("\\s+", " ");
    }

    private static boolean isStyleNameCharacter(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || codePoint == ' ' || codePoint == '-'
                || codePoint == '_' || codePoint == '·';
    }

    private static boolean isScriptCharacter(int codePoint) {
        int type = Character.getType(codePoint);
        return codePoint != '§' && type != Character.CONTROL && type != Character.FORMAT
                && type != Character.SURROGATE && type != Character.PRIVATE_USE && type != Character.UNASSIGNED
                && type != Character.LINE_SEPARATOR && type != Character.PARAGRAPH_SEPARATOR;
    }
}
