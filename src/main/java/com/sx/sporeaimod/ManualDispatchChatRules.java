package com.sx.sporeaimod;

import java.util.Locale;

/**
 * Chat form of the dispatch command: "!spore dispatch new|existing &lt;count&gt; &lt;x&gt; &lt;y&gt;
 * &lt;z&gt; &lt;target&gt;" and "!spore dispatch cancel".
 */
public final class ManualDispatchChatRules {
    private static final String PREFIX = "!spore dispatch";

    private ManualDispatchChatRules() {
    }

    public enum Kind {
        /** Not a dispatch message. */
        NONE,
        CANCEL,
        ORDER,
        /** A dispatch message that is incomplete or malformed; the player is shown the syntax. */
        HELP
    }

    /** mode, count, x, y, z and target are set only for ORDER. */
    public record Result(Kind kind, String mode, int count, int x, int y, int z, String target) {
    }

    /** Never null. Case does not matter; the count must be 1 to 256 and the target non-empty. */
    public static Result parse(String rawMessage) {
        String message = rawMessage == null ? "" : rawMessage.trim();
        String lower = message.toLowerCase(Locale.ROOT);
        if (!lower.startsWith(PREFIX)
                || (lower.length() > PREFIX.length() && !Character.isWhitespace(lower.charAt(PREFIX.length())))) {
            return result(Kind.NONE);
        }
        String rest = message.substring(PREFIX.length()).trim();
        if (rest.equalsIgnoreCase("cancel")) {
            return result(Kind.CANCEL);
        }
        String[] parts = rest.split("\\s+", 6);
        if (parts.length < 6) {
            return result(Kind.HELP);
        }
        String mode = parts[0].toLowerCase(Locale.ROOT);
        if (!mode.equals("new") && !mode.equals("existing")) {
            return result(Kind.HELP);
        }
        try {
            int count = Integer.parseInt(parts[1]);
            int x = Integer.parseInt(parts[2]);
            int y = Integer.parseInt(parts[3]);
            int z = Integer.parseInt(parts[4]);
            String target = parts[5].trim();
            if (count < 1 || count > 256 || target.isEmpty()) {
                return result(Kind.HELP);
            }
            return new Result(Kind.ORDER, mode, count, x, y, z, target);
        } catch (NumberFormatException malformed) {
            return result(Kind.HELP);
        }
    }

    private static Result result(Kind kind) {
        return new Result(kind, "", 0, 0, 0, 0, "");
    }
}
