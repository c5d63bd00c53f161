package com.sx.sporeaimod;

/** Military tier of a unit or a campaign side, declared from weakest to strongest. */
public enum WarMilitaryTier {
    NONE,
    TIER_1,
    TIER_2,
    TIER_3,
    TIER_4,
    TIER_5;

    /** The lower-ranked of the two; a null counts as NONE. */
    public static WarMilitaryTier lowerOf(WarMilitaryTier first, WarMilitaryTier second) {
        if (first == null || second == null) return NONE;
        return first.ordinal() <= second.ordinal() ? first : second;
    }
}
