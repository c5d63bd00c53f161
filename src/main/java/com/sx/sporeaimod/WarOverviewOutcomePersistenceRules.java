/*
 * Writes war overview outcomes to NBT and reads them back, keyed Campaign, Mind, Kind and At.
 * Reading returns an empty Optional instead of throwing on a bad tag.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** NBT conversion for war overview outcomes. */
public final class WarOverviewOutcomePersistenceRules {
    private WarOverviewOutcomePersistenceRules() {}

    public static CompoundTag outcomeToTag(WarOverviewOutcome outcome) {
        var tag = new CompoundTag();
        // A null outcome writes an empty tag, which outcomeFromTag turns into an empty Optional
        // because the Campaign check fails.
        if (outcome == null) return tag;
        tag.m_128362_("Campaign", outcome.campaignId());
        tag.m_128362_("Mind", outcome.mindId());
        tag.m_128359_("Kind", outcome.kind().name());
        tag.m_128356_("At", outcome.atTick());
        return tag;
    }

    public static Optional<WarOverviewOutcome> outcomeFromTag(
            CompoundTag tag) {
        // Null tags, or tags that fail the check on Campaign or Mind, give empty before any value
        // is read.
        if (tag == null || !tag.m_128403_("Campaign") || !tag.m_128403_("Mind")) {
            return Optional.empty();
        }
        try {
            return Optional.of(new WarOverviewOutcome(
                    tag.m_128342_("Campaign"), tag.m_128342_("Mind"),
                    WarOverviewOutcome.Kind.valueOf(tag.m_128461_("Kind")),
                    tag.m_128454_("At")));
        } catch (IllegalArgumentException ignored) {
            // Enum valueOf throws IllegalArgumentException for an unknown Kind name, so such tags
            // also give empty.
            return Optional.empty();
        }
    }
}
