package com.sx.sporeaimod;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of a core raid or manual dispatch request. A denial names its reason, which selects the
 * text "spore_ai.dispatch.reason.&lt;reason&gt;", and carries the arguments of that text.
 */
public record WarDispatchResult(boolean accepted, String reason, List<Object> arguments) {
    public static WarDispatchResult success() {
        return new WarDispatchResult(true, "", List.of());
    }

    public static WarDispatchResult denied(String reason, Object... args) {
        return new WarDispatchResult(false, reason,
                args == null ? List.of() : Collections.unmodifiableList(Arrays.asList(args.clone())));
    }
}
