/*
 * Converts a raid record into a versioned compound tag and rebuilds a record from one. Members are
 * stored as a count plus numbered keys, so their list order survives a round trip. Recovery
 * returns an empty Optional instead of throwing when a required key is missing, the version
 * differs or an enum name does not parse.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Pure NBT encoding/recovery rules for raid records and their members. */
public final class WarCoreRaidPersistenceRules {
    private WarCoreRaidPersistenceRules() {
    }

    /**
     * Core is written only when the record has one, and the dispatch fields only for manual
     * dispatch; three members become MemberCount 3 with keys Member0, Member1 and Member2.
     */
    public static CompoundTag toTag(WarCoreRaidRecord r) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128362_("Task", r.taskId());
        tag.m_128362_("Source", r.sourceMindId());
        tag.m_128362_("Target", r.targetMindId());
        tag.m_128362_("Campaign", r.campaignId());
        tag.m_128362_("Scout", r.scoutId());
        if (r.coreId() != null) tag.m_128362_("Core", r.coreId());
        tag.m_128359_("Dimension", r.dimension());
        tag.m_128359_("Phase", r.phase().name());
        tag.m_128359_("EndReason", r.endReason().name());
        if (r.manualDispatch()) {
            tag.m_128359_("DispatchMode", r.dispatchMode());
            tag.m_128405_("RequestedUnits", r.requestedUnits());
        }
        tag.m_128356_("Position", r.knownPosition());
        tag.m_128356_("Started", r.startedAt());
        tag.m_128356_("Deadline", r.deadline());
        tag.m_128356_("Cooldown", r.cooldownUntil());
        tag.m_128356_("Detected", r.detectedAt());
        tag.m_128405_("Charged", r.charged());
        tag.m_128379_("Announced", r.announced());
        tag.m_128405_("MemberCount", r.members().size());
        for (int i = 0; i < r.members().size(); i++) tag.m_128362_("Member" + i, r.members().get(i));
        return tag;
    }

    public static Optional<WarCoreRaidRecord> fromTag(CompoundTag tag) {
        // Any Version value other than 1 is rejected, so tags written under another layout are not
        // misread.
        if (tag == null || tag.m_128451_("Version") != 1) return Optional.empty();
        // The five id keys are checked with a different test than the remaining fields below; all
        // of them are required.
        for (String key : new String[]{"Task", "Source", "Target", "Campaign", "Scout"}) if (!tag.m_128403_(key)) return Optional.empty();
        for (String key : new String[]{"Dimension", "Phase", "Position", "Started", "Deadline", "Cooldown", "Detected", "Charged", "Announced", "MemberCount"}) if (!tag.m_128441_(key)) return Optional.empty();
        // Core may be absent, but when the key is present it must pass the same check as the other
        // id keys.
        if (tag.m_128441_("Core") && !tag.m_128403_("Core")) return Optional.empty();
        int count = tag.m_128451_("MemberCount");
        // The count is bounded to 0 through 256, so a corrupt value cannot drive a huge loop or a
        // negative one.
        if (count < 0 || count > 256) return Optional.empty();
        ArrayList<UUID> members = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (!tag.m_128403_("Member" + i)) return Optional.empty();
            members.add(tag.m_128342_("Member" + i));
        }
        // DispatchMode and RequestedUnits are read even though non-manual records never write
        // them. An unknown Phase or EndReason name makes valueOf throw, and that exception is
        // turned into an empty result.
        try {
            return Optional.of(new WarCoreRaidRecord(tag.m_128342_("Task"), tag.m_128342_("Source"), tag.m_128342_("Target"),
                    tag.m_128342_("Campaign"), tag.m_128461_("Dimension"), tag.m_128454_("Position"),
                    tag.m_128454_("Started"), tag.m_128454_("Deadline"), tag.m_128454_("Cooldown"),
                    WarCoreRaidRules.Phase.valueOf(tag.m_128461_("Phase")),
                    tag.m_128342_("Scout"), tag.m_128403_("Core") ? tag.m_128342_("Core") : null,
                    tag.m_128454_("Detected"), members, tag.m_128451_("Charged"), tag.m_128471_("Announced"),
                    WarCoreRaidEndReason.decode(tag.m_128461_("EndReason"),
                            WarCoreRaidRules.Phase.valueOf(tag.m_128461_("Phase"))),
                    tag.m_128461_("DispatchMode"), tag.m_128451_("RequestedUnits")));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return Optional.empty();
        }
    }
}
