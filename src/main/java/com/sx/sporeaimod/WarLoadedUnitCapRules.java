package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** The cap on loaded units of one side on one front. */
public final class WarLoadedUnitCapRules {
    /** The same bounds as the warMaxLoadedUnitsPerSidePerFront config value. */
    private static final int MIN_CAP = 1;
    private static final int MAX_CAP = 512;

    private WarLoadedUnitCapRules() {
    }

    /** One loaded unit of a detachment, described by its campaign, front and owning mind. */
    public record LoadedUnit(UUID campaignId, UUID frontId, UUID sourceMindId) {
    }

    public static int normalizeCap(int configuredCap) {
        return Math.max(MIN_CAP, Math.min(MAX_CAP, configuredCap));
    }

    public static int remainingBudget(int alreadyLoaded, int cap) {
        return Math.max(0, cap - Math.max(0, alreadyLoaded));
    }

    public static int countCampaign(List<LoadedUnit> loaded, UUID campaignId) {
        if (loaded == null || campaignId == null) return 0;
        int count = 0;
        for (LoadedUnit unit : loaded) {
            if (unit != null && campaignId.equals(unit.campaignId())) count++;
        }
        return count;
    }
}
