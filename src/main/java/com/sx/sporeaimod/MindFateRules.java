package com.sx.sporeaimod;

import java.util.Set;
import java.util.UUID;

/** Rules of the fate advancements. */
public final class MindFateRules {
    private MindFateRules() {}

    /**
     * A player killed a known mind's Proto. The kill earns k2_sigh only while another mind has a
     * living human-form body: the killed mind itself does not count. A null id or an empty or
     * null set gives false.
     */
    public static boolean qualifiesForK2Sigh(UUID killedMindId, Set<UUID> livingHumanMindIds) {
        if (killedMindId == null || livingHumanMindIds == null) return false;
        for (UUID mindId : livingHumanMindIds) {
            if (mindId != null && !mindId.equals(killedMindId)) return true;
        }
        return false;
    }
}
