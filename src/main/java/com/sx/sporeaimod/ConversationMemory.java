/*
 * Keeps a capped, clipped history of one player's conversation with one mind and moves it to and
 * from a memory tag. load feeds stored turns and recent lines through the same add and remember
 * paths that live calls use, so stored data is stripped, cut and capped exactly like new data.
 * addPlayer and addMind append as the talk goes on; save writes the state back, and toPrompt and
 * recentPlayerLines read it to build prompt text.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * The recent conversation between one player and one mind, kept in that pair's memory tag:
 * "Conversation" (turns with "Speaker" PLAYER or HIVE, "Text", "Time"), "RecentMessages" (the
 * mind's latest lines) and "LastMessage". Server thread only.
 */
public final class ConversationMemory {
    /**
     * Once more than 24 turns are held, the oldest are dropped first, so the history is a sliding
     * window over the latest exchanges.
     */
    private static final int MAX_TURNS = 24;
    private static final int MAX_RECENT = 5;
    /**
     * Every stored text is stripped and then cut to its first 400 characters by clip.
     */
    private static final int MAX_TEXT = 400;

    private final ArrayDeque<Turn> turns = new ArrayDeque<>();
    private final ArrayDeque<String> recentMessages = new ArrayDeque<>();
    private String lastMessage = "";

    private record Turn(boolean player, String text, long time) {
    }

    /**
     * A null tag gives an empty memory. Each stored turn goes through add, so a blank text is
     * skipped, an over-long one is cut, and only the last 24 survive.
     */
    public static ConversationMemory load(CompoundTag memory) {
        ConversationMemory result = new ConversationMemory();
        if (memory == null) return result;
        ListTag conversation = memory.m_128437_("Conversation", 10);
        for (int i = 0; i < conversation.size(); i++) {
            CompoundTag turn = conversation.m_128728_(i);
            result.add(new Turn("PLAYER".equals(turn.m_128461_("Speaker")), turn.m_128461_("Text"), turn.m_128454_("Time")));
        }
        ListTag recent = memory.m_128437_("RecentMessages", 8);
        for (int i = 0; i < recent.size(); i++) result.remember(recent.m_128778_(i));
        result.lastMessage = memory.m_128461_("LastMessage");
        return result;
    }

    /** Writes the conversation into the memory tag, leaving its other keys alone. */
    public void save(CompoundTag memory) {
        ListTag conversation = new ListTag();
        for (Turn turn : turns) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Speaker", turn.player() ? "PLAYER" : "HIVE");
            tag.m_128359_("Text", turn.text());
            tag.m_128356_("Time", turn.time());
            conversation.add(tag);
        }
        memory.m_128365_("Conversation", conversation);
        ListTag recent = new ListTag();
        for (String message : recentMessages) recent.add(StringTag.m_129297_(message));
        // Empty state removes the key instead of writing an empty list or string.
        if (recent.isEmpty()) memory.m_128473_("RecentMessages");
        else memory.m_128365_("RecentMessages", recent);
        if (lastMessage.isEmpty()) memory.m_128473_("LastMessage");
        else memory.m_128359_("LastMessage", lastMessage);
    }

    public void addPlayer(String text, long time) {
        add(new Turn(true, text, time));
    }

    public void addMind(String text, long time) {
        add(new Turn(false, text, time));
        // A mind line lands in both the turns and the recent messages, so toPrompt shows it once
        // as a turn and again in the do-not-repeat note.
        remember(text);
        lastMessage = clip(text);
    }

    /** The player's latest lines, oldest first. */
    public List<String> recentPlayerLines(int limit) {
        List<String> lines = new ArrayList<>();
        for (Turn turn : turns) {
            if (turn.player()) lines.add(turn.text());
        }
        // A negative limit counts as 0 and gives an empty list. With 5 player lines and limit 3,
        // this is subList(2, 5), the last three.
        return lines.subList(Math.max(0, lines.size() - Math.max(0, limit)), lines.size());
    }

    /** The recent turns as prompt text, the mind's turns labelled botName. */
    public String toPrompt(String botName) {
        // With no turns, a fixed placeholder line is returned and the recent-message note is left
        // out.
        if (turns.isEmpty()) return "（你们还没有说过话）\n";
        String name = botName == null || botName.isBlank() ? "心智" : botName;
        StringBuilder text = new StringBuilder();
        for (Turn turn : turns) {
            text.append(turn.player() ? "玩家" : name).append("：").append(turn.text()).append('\n');
        }
        if (!recentMessages.isEmpty()) {
            text.append("（你最近说过的话不要原样重复：").append(String.join(" / ", recentMessages)).append("）\n");
        }
        return text.toString();
    }

    private void add(Turn turn) {
        String text = clip(turn.text());
        // A text that is blank after stripping is never stored, which is also how load drops empty
        // stored turns.
        if (text.isEmpty()) return;
        turns.addLast(new Turn(turn.player(), text, turn.time()));
        while (turns.size() > MAX_TURNS) turns.removeFirst();
    }

    private void remember(String message) {
        String text = clip(message);
        if (text.isEmpty()) return;
        recentMessages.addLast(text);
        while (recentMessages.size() > MAX_RECENT) recentMessages.removeFirst();
    }

    private static String clip(String text) {
        String clean = text == null ? "" : text.strip();
        return clean.length() > MAX_TEXT ? clean.substring(0, MAX_TEXT) : clean;
    }
}
