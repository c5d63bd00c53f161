package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a core raid target query into the mind query and an optional coordinate clause, as in
 * "core raid &lt;Mind&gt; coordinates: X Y Z". The clause needs three absolute integers.
 */
public final class WarCoreRaidCoordinates {
    /** The clause keyword, English or Chinese, with an optional ASCII or full-width colon. */
    private static final Pattern CLAUSE = Pattern.compile("(?:coordinates?|coords?|坐标)\\s*[:：]?",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern INTEGER = Pattern.compile("[+-]?\\d{1,10}");

    private WarCoreRaidCoordinates() {
    }

    public record Point(int x, int y, int z) {
    }

    /** valid is false only for a malformed clause; point is null when there is no clause. */
    public record Result(boolean valid, String targetQuery, Point point) {
    }

    /**
     * Without a clause the whole trimmed query is the target query. With one, the text before it
     * is the target query and the clause must hold exactly three integers (no relative ~ or ^
     * coordinates, nothing outside the int range).
     */
    public static Result parse(String query) {
        String text = query == null ? "" : query.trim();
        Matcher matcher = CLAUSE.matcher(text);
        if (!matcher.find()) {
            return new Result(true, text, null);
        }
        String target = text.substring(0, matcher.start()).trim();
        String[] parts = text.substring(matcher.end()).trim().replace(',', ' ').replace('，', ' ')
                .toLowerCase(Locale.ROOT).split("\\s+");
        if (parts.length != 3) {
            return new Result(false, target, null);
        }
        int[] values = new int[3];
        for (int index = 0; index < 3; index++) {
            if (!INTEGER.matcher(parts[index]).matches()) {
                return new Result(false, target, null);
            }
            long value = Long.parseLong(parts[index]);
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                return new Result(false, target, null);
            }
            values[index] = (int) value;
        }
        return new Result(true, target, new Point(values[0], values[1], values[2]));
    }
}
