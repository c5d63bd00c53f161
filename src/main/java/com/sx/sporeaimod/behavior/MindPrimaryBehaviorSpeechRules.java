package com.sx.sporeaimod.behavior;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Recognises a chat message that is, as a whole, a spoken order for a primary behaviour.
 * Surrounding spaces and punctuation and letter case are ignored; a phrase inside a longer
 * sentence is ordinary chat and gives empty.
 */
public final class MindPrimaryBehaviorSpeechRules {
    private static final String EDGE_PUNCTUATION = " \t\u3000!！。.，,~～？?…、；;：:";
    private static final Map<String, MindPrimaryBehavior> PHRASES = Map.ofEntries(
            Map.entry("跟我来", MindPrimaryBehavior.FOLLOW),
            Map.entry("跟着我", MindPrimaryBehavior.FOLLOW),
            Map.entry("跟上", MindPrimaryBehavior.FOLLOW),
            Map.entry("跟上我", MindPrimaryBehavior.FOLLOW),
            Map.entry("过来", MindPrimaryBehavior.FOLLOW),
            Map.entry("follow me", MindPrimaryBehavior.FOLLOW),
            Map.entry("待命", MindPrimaryBehavior.STANDBY),
            Map.entry("原地待命", MindPrimaryBehavior.STANDBY),
            Map.entry("在这等我", MindPrimaryBehavior.STANDBY),
            Map.entry("在这里等我", MindPrimaryBehavior.STANDBY),
            Map.entry("坐下", MindPrimaryBehavior.STANDBY),
            Map.entry("stay", MindPrimaryBehavior.STANDBY),
            Map.entry("摇曲柄", MindPrimaryBehavior.CRANK),
            Map.entry("去摇曲柄", MindPrimaryBehavior.CRANK),
            Map.entry("转曲柄", MindPrimaryBehavior.CRANK),
            Map.entry("crank", MindPrimaryBehavior.CRANK),
            Map.entry("种地", MindPrimaryBehavior.PLANT),
            Map.entry("去种地", MindPrimaryBehavior.PLANT),
            Map.entry("播种", MindPrimaryBehavior.PLANT),
            Map.entry("plant", MindPrimaryBehavior.PLANT),
            Map.entry("收割", MindPrimaryBehavior.HARVEST),
            Map.entry("去收割", MindPrimaryBehavior.HARVEST),
            Map.entry("收庄稼", MindPrimaryBehavior.HARVEST),
            Map.entry("harvest", MindPrimaryBehavior.HARVEST));

    private MindPrimaryBehaviorSpeechRules() {
    }

    /**
     * Null or unrecognised text gives empty. Runs on every chat message, so it only trims and
     * looks up.
     */
    public static Optional<MindPrimaryBehavior> resolve(String chatMessage) {
        if (chatMessage == null) {
            return Optional.empty();
        }
        int start = 0;
        int end = chatMessage.length();
        while (start < end && EDGE_PUNCTUATION.indexOf(chatMessage.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && EDGE_PUNCTUATION.indexOf(chatMessage.charAt(end - 1)) >= 0) {
            end--;
        }
        // Longer than any phrase: ordinary chat, no lookup needed.
        if (end - start > 16) {
            return Optional.empty();
        }
        return Optional.ofNullable(PHRASES.get(chatMessage.substring(start, end).toLowerCase(Locale.ROOT)));
    }
}
