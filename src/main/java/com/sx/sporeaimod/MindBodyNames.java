package com.sx.sporeaimod;

/**
 * Name rules of a mind's body. The default name is "心智-XXXX" (MindIdentityManager.defaultName).
 * A mind first showing its initial body form gets the provisional name "初生心智-XXXX" in its
 * place, unless a player named it. No method returns null.
 */
public final class MindBodyNames {
    static final String INITIAL_PREFIX = "初生心智-";

    private MindBodyNames() {}

    /**
     * A name other than the default is kept. The default (or a blank name) becomes the initial
     * body name with the same short id: "心智-1A2B" gives "初生心智-1A2B".
     */
    public static String initialName(String currentName, String defaultName) {
        if (currentName != null && !currentName.isBlank() && !currentName.equals(defaultName)) return currentName;
        return INITIAL_PREFIX + shortIdOf(defaultName);
    }

    /**
     * Names stored by older versions may carry surrounding blanks or § formatting codes, which
     * setMindName no longer lets through. A name that is not a player's own is cleaned of them;
     * a player's name is left as it is. Idempotent, and a name that would become blank is kept.
     */
    public static String migrateLegacyName(String name, boolean initialBodyNameAssigned, boolean playerNamed) {
        if (name == null) return "";
        if (playerNamed) return name;
        String cleaned = name.replaceAll("§.?", "").trim();
        return cleaned.isEmpty() ? name : cleaned;
    }

    /**
     * A custom or provisional name is shown as it is. Otherwise the form's word is shown,
     * "心智娘" or "心智", with the short id only when identities need telling apart:
     * "心智娘-1A2B".
     */
    public static String contextualName(String customOrProvisional, String defaultName, boolean humanForm,
                                        boolean showIdentityDetails) {
        if (customOrProvisional != null && !customOrProvisional.isBlank()
                && !customOrProvisional.equals(defaultName)) {
            return customOrProvisional;
        }
        String base = humanForm ? "心智娘" : "心智";
        return showIdentityDetails ? base + "-" + shortIdOf(defaultName) : base;
    }

    /** The part after the last '-' of a default name, "----" when there is none. */
    private static String shortIdOf(String defaultName) {
        if (defaultName == null || defaultName.isBlank()) return "----";
        int dash = defaultName.lastIndexOf('-');
        String id = dash >= 0 ? defaultName.substring(dash + 1) : defaultName;
        return id.isBlank() ? "----" : id;
    }
}
