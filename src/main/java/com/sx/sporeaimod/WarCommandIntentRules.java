package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;

/**
 * Recognises war commands in chat. Orders are explicit phrases at the start of the message (in
 * English or Chinese): "core raid <Mind> coordinates: X Y Z", "cancel core raid", "prioritize core
 * <Mind>", "attack node <node>", "defend node <node>", and the whole-message orders "hold
 * position", "retreat", "seek truce", "resume autonomy". Declarations mention declaring war or
 * breaking a truce; a confirmation says so explicitly.
 */
public final class WarCommandIntentRules {
    private record Phrase(String text, WarPlayerAction action) {
    }

    /** Checked in this order, so a longer phrase wins over its own ending. */
    private static final List<Phrase> TARGETED = List.of(
            new Phrase("cancel core raid", WarPlayerAction.CANCEL_CORE_RAID),
            new Phrase("取消核心突袭", WarPlayerAction.CANCEL_CORE_RAID),
            new Phrase("core raid", WarPlayerAction.CORE_RAID),
            new Phrase("核心突袭", WarPlayerAction.CORE_RAID),
            new Phrase("prioritize core", WarPlayerAction.PRIORITIZE_CORE),
            new Phrase("优先攻击核心", WarPlayerAction.PRIORITIZE_CORE),
            new Phrase("attack node", WarPlayerAction.ATTACK_NODE),
            new Phrase("进攻节点", WarPlayerAction.ATTACK_NODE),
            new Phrase("defend node", WarPlayerAction.DEFEND_NODE),
            new Phrase("防守节点", WarPlayerAction.DEFEND_NODE)
    );
    private static final List<Phrase> WHOLE = List.of(
            new Phrase("hold position", WarPlayerAction.HOLD),
            new Phrase("原地坚守", WarPlayerAction.HOLD),
            new Phrase("retreat", WarPlayerAction.RETREAT),
            new Phrase("全线撤退", WarPlayerAction.RETREAT),
            new Phrase("seek truce", WarPlayerAction.SEEK_TRUCE),
            new Phrase("寻求停战", WarPlayerAction.SEEK_TRUCE),
            new Phrase("resume autonomy", WarPlayerAction.RESUME_AUTONOMY),
            new Phrase("恢复自主作战", WarPlayerAction.RESUME_AUTONOMY)
    );
    private static final List<String> CONFIRM_DECLARATION = List.of(
            "confirm war", "confirm declaration", "confirm the declaration", "确认宣战", "确认撕毁停战");
    private static final List<String> DECLARATION = List.of(
            "declare war", "break the truce", "宣战", "撕毁停战");
    private static final List<String> SHORT_CONFIRMATIONS = List.of(
            "confirm", "confirmed", "yes", "确认", "确定", "是", "是的", "好", "同意");

    private WarCommandIntentRules() {
    }

    /** NONE for ordinary chat, DECLARE for a declaration request, CONFIRMATION for confirming one. */
    public enum Kind {
        NONE,
        DECLARE,
        CONFIRMATION
    }

    /** The order and the text naming its target ("" for an untargeted order). */
    public record OrderIntent(WarPlayerAction action, String targetQuery) {
    }

    /** The order the message gives, or null when it is no order. Null-safe. */
    public static OrderIntent orderIntent(String message) {
        String text = normalize(message);
        if (text.isEmpty()) return null;
        for (Phrase phrase : TARGETED) {
            if (text.startsWith(phrase.text())) {
                String rest = text.substring(phrase.text().length());
                // An English phrase must end at a word boundary ("core raider" is no order).
                if (phrase.text().charAt(0) < 128 && !rest.isEmpty() && Character.isLetterOrDigit(rest.charAt(0))) {
                    continue;
                }
                String query = stripSeparator(message.strip().substring(phrase.text().length()));
                return new OrderIntent(phrase.action(), phrase.action().requiresTarget() ? query : "");
            }
        }
        String whole = stripEnding(text);
        for (Phrase phrase : WHOLE) {
            if (whole.equals(phrase.text())) return new OrderIntent(phrase.action(), "");
        }
        return null;
    }

    /** Classifies a chat message; null or blank is NONE. */
    public static Kind classify(String message) {
        String text = normalize(message);
        if (text.isEmpty()) return Kind.NONE;
        for (String phrase : CONFIRM_DECLARATION) {
            if (text.contains(phrase)) return Kind.CONFIRMATION;
        }
        for (String phrase : DECLARATION) {
            if (text.contains(phrase)) return Kind.DECLARE;
        }
        return Kind.NONE;
    }

    /** A short reply that confirms the pending declaration, such as "yes" or "确认". */
    public static boolean isPendingConfirmation(String message) {
        String text = stripEnding(normalize(message));
        return !text.isEmpty() && (SHORT_CONFIRMATIONS.contains(text) || classify(message) == Kind.CONFIRMATION);
    }

    private static String normalize(String message) {
        return message == null ? "" : message.strip().toLowerCase(Locale.ROOT);
    }

    /** Trailing punctuation such as "!" or "。" does not change a whole-message order. */
    private static String stripEnding(String text) {
        int end = text.length();
        while (end > 0 && "!！.。?？~～".indexOf(text.charAt(end - 1)) >= 0) end--;
        return text.substring(0, end).strip();
    }

    /** The target text after the phrase, without a leading ":" and whitespace. */
    private static String stripSeparator(String rest) {
        String query = rest.strip();
        while (!query.isEmpty() && (query.charAt(0) == ':' || query.charAt(0) == '：')) query = query.substring(1).strip();
        return query;
    }
}
