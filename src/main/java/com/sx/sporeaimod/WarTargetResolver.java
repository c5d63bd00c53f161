package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Finds the mind a war message or query names among the offered candidates. A full UUID beats a
 * short id, which beats a display name; the source mind never matches.
 */
public final class WarTargetResolver {
    private WarTargetResolver() {
    }

    /** A mind that may be named; live and archived are reported, not filtered on. */
    public record Candidate(UUID mindId, String shortId, String displayName, boolean live, boolean archived) {
    }

    public enum Status {
        UNIQUE,
        AMBIGUOUS,
        NONE,
        INVALID_SOURCE
    }

    /** targetMindId is set only for UNIQUE. */
    public record Result(Status status, UUID targetMindId) {
    }

    /**
     * INVALID_SOURCE when the source is null or not among the candidates. Otherwise the text is
     * searched, ignoring case, for each other candidate's full UUID, then its short id (with or
     * without '#', as a whole word), then its display name. The first of these three that matches
     * anyone decides: one mind gives UNIQUE, several give AMBIGUOUS (a name that only occurs
     * inside a longer matching name does not count). Nothing gives NONE.
     */
    public static Result resolve(UUID sourceMindId, String textOrQuery, List<Candidate> candidates) {
        if (sourceMindId == null || candidates == null
                || candidates.stream().noneMatch(c -> c != null && sourceMindId.equals(c.mindId()))) {
            return new Result(Status.INVALID_SOURCE, null);
        }
        if (textOrQuery == null || textOrQuery.isBlank()) {
            return new Result(Status.NONE, null);
        }
        String text = textOrQuery.toLowerCase(Locale.ROOT);
        List<Candidate> others = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.mindId() != null && !sourceMindId.equals(candidate.mindId())) {
                others.add(candidate);
            }
        }
        Set<UUID> byUuid = new LinkedHashSet<>();
        Set<UUID> byShortId = new LinkedHashSet<>();
        List<Candidate> byName = new ArrayList<>();
        for (Candidate candidate : others) {
            if (text.contains(candidate.mindId().toString())) {
                byUuid.add(candidate.mindId());
            }
            String shortId = candidate.shortId() == null ? "" : candidate.shortId().trim().toLowerCase(Locale.ROOT);
            if (!shortId.isEmpty() && containsWord(text, shortId)) {
                byShortId.add(candidate.mindId());
            }
            String name = candidate.displayName() == null ? "" : candidate.displayName().trim().toLowerCase(Locale.ROOT);
            if (!name.isEmpty() && text.contains(name)) {
                byName.add(candidate);
            }
        }
        if (!byUuid.isEmpty()) return decide(byUuid);
        if (!byShortId.isEmpty()) return decide(byShortId);
        Set<UUID> names = new LinkedHashSet<>();
        for (Candidate candidate : byName) {
            String name = candidate.displayName().trim().toLowerCase(Locale.ROOT);
            List<String> longer = new ArrayList<>();
            for (Candidate other : byName) {
                String otherName = other.displayName().trim().toLowerCase(Locale.ROOT);
                if (otherName.length() > name.length() && otherName.contains(name)) longer.add(otherName);
            }
            if (occursOutside(text, name, longer)) names.add(candidate.mindId());
        }
        return decide(names);
    }

    /** True if the name occurs at least once in the text without lying inside an occurrence of a longer name. */
    private static boolean occursOutside(String text, String name, List<String> longer) {
        for (int i = text.indexOf(name); i >= 0; i = text.indexOf(name, i + 1)) {
            int at = i;
            boolean inside = longer.stream().anyMatch(l -> {
                for (int k = l.indexOf(name); k >= 0; k = l.indexOf(name, k + 1)) {
                    if (at - k >= 0 && text.startsWith(l, at - k)) return true;
                }
                return false;
            });
            if (!inside) return true;
        }
        return false;
    }

    private static Result decide(Set<UUID> matches) {
        if (matches.isEmpty()) return new Result(Status.NONE, null);
        if (matches.size() > 1) return new Result(Status.AMBIGUOUS, null);
        return new Result(Status.UNIQUE, matches.iterator().next());
    }

    /** The short id as a whole word: not joined to other letters or digits on either side. */
    private static boolean containsWord(String text, String word) {
        int from = 0;
        while (true) {
            int index = text.indexOf(word, from);
            if (index < 0) return false;
            int end = index + word.length();
            boolean startOk = index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1))
                    || isCjk(text.charAt(index - 1));
            boolean endOk = end == text.length() || !Character.isLetterOrDigit(text.charAt(end))
                    || isCjk(text.charAt(end));
            if (startOk && endOk) return true;
            from = index + 1;
        }
    }

    private static boolean isCjk(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }
}
