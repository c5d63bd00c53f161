package com.sx.sporeaimod;

import java.util.List;

/**
 * One line of the war overview: a translation key and its arguments. An argument is literal text
 * (raw), or, when translatableKey is set, a nested translation key. Key and raw text are never
 * null, since the network codec writes them as strings.
 */
public record WarOverviewLine(String key, List<Arg> args) {
    public WarOverviewLine {
        key = key == null ? "" : key;
        args = args == null ? List.of() : List.copyOf(args);
    }

    public record Arg(String raw, String translatableKey) {
        public Arg {
            raw = raw == null ? "" : raw;
        }
    }
}
