/*
 * Keeps a per-mind personality record (trait scores, style traits, advanced script, reply colour,
 * legacy-import state and a revision counter) in a UUID-keyed map that is rebuilt by load and
 * written back by m_7176_. Readers fall back to defaults when a mind has no entry. Every mutating
 * method checks the caller's expected revision against the stored one and, on success, stores a
 * fresh record with the revision bumped by one and calls m_77762_. Style traits and scripts pass
 * through MindPersonalityCustomizationRules.validate both when loading and when setting.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindPersonalitySavedData extends SavedData {
    public static final String DATA_NAME = "spore_ai_mind_personality";

    /**
     * One entry per mind; a mind with no entry is treated as having the canonical default profile,
     * no traits, an empty script, no reply colour, NOT_DECIDED and revision 0.
     */
    private final Map<UUID, StoredMindPersonality> profiles = new HashMap<>();

    public static MindPersonalitySavedData get(ServerLevel overworld) {
        // Hands load as the reader, the no-argument constructor as the factory and DATA_NAME as
        // the key to m_164861_.
        return overworld.m_8895_().m_164861_(
                MindPersonalitySavedData::load,
                MindPersonalitySavedData::new,
                DATA_NAME
        );
    }

    public MindPersonalityProfile profile(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        // Absent minds report the canonical default, so callers never need a null check here.
        return stored == null ? MindPersonalityProfile.canonicalDefault() : stored.profile();
    }

    public List<MindPersonalityStyleTrait> styleTraits(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? List.of() : stored.styleTraits();
    }

    public String advancedScript(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? "" : stored.advancedScript();
    }

    public HiveConfig.MindReplyColor replyColor(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        // Null here means the mind has no stored colour.
        return stored == null ? null : stored.replyColor();
    }

    public LegacyPersonalityImportState legacyImportState(UUID mindId) {
        StoredMindPersonality stored = profiles.get(mindId);
        return stored == null ? LegacyPersonalityImportState.NOT_DECIDED : stored.legacyImportState();
    }

    public long revision(UUID mindId) {
        // Unlike the other readers, this one guards null explicitly. A missing mind reports 0,
        // which is the revision a caller must pass to create the first entry.
        StoredMindPersonality stored = mindId == null ? null : profiles.get(mindId);
        return stored == null ? 0L : stored.revision();
    }

    public boolean hasExplicitProfile(UUID mindId) {
        // True once any successful write, including a reset or a legacy decision, has created an
        // entry, even if its values equal the defaults.
        return mindId != null && profiles.containsKey(mindId);
    }

    public static MindPersonalitySavedData load(CompoundTag tag) {
        MindPersonalitySavedData data = new MindPersonalitySavedData();
        // 9 = list tag, 10 = compound tag, 8 = string tag
        if (!tag.m_128425_("Profiles", 9)) {
            return data;
        }

        ListTag list = tag.m_128437_("Profiles", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without a MindUUID are skipped. If two entries share a UUID, the later one
            // overwrites the earlier in the map.
            if (!entry.m_128403_("MindUUID")) {
                continue;
            }
            UUID mindId = entry.m_128342_("MindUUID");
            MindPersonalityProfile profile = new MindPersonalityProfile(
                    entry.m_128451_("Yandere"),
                    entry.m_128451_("Tsundere"),
                    entry.m_128451_("Aloof"),
                    entry.m_128451_("Gentle"),
                    entry.m_128451_("SharpTongue"),
                    entry.m_128451_("Dominant"),
                    entry.m_128451_("FungalTone")
            );
            // A negative stored revision is clamped to 0 so the optimistic checks in the setters
            // keep working.
            long revision = Math.max(0L, entry.m_128454_("Revision"));
            List<MindPersonalityStyleTrait> rawTraits = new ArrayList<>();
            if (entry.m_128425_("StyleTraits", 9)) {
                ListTag traitTags = entry.m_128437_("StyleTraits", 10);
                for (int j = 0; j < traitTags.size(); j++) {
                    CompoundTag traitTag = traitTags.m_128728_(j);
                    rawTraits.add(new MindPersonalityStyleTrait(
                            traitTag.m_128461_("Name"),
                            traitTag.m_128451_("Strength")
                    ));
                }
            }
            String rawScript = entry.m_128425_("AdvancedScript", 8)
                    ? entry.m_128461_("AdvancedScript")
                    : "";
            HiveConfig.MindReplyColor replyColor = MindReplyColorRules.parseOverride(
                    entry.m_128425_("ReplyColor", 8) ? entry.m_128461_("ReplyColor") : "");
            LegacyPersonalityImportState importState = entry.m_128425_("LegacyImportState", 8)
                    ? parseImportState(entry.m_128461_("LegacyImportState"))
                    : LegacyPersonalityImportState.NOT_DECIDED;
            // The saved traits and script are revalidated together. If they fail, both are
            // dropped, but the trait scores, reply colour, import state and revision from the same
            // entry are still kept.
            MindPersonalityCustomizationRules.Validation validation = MindPersonalityCustomizationRules.validate(
                    rawTraits,
                    rawScript);
            List<MindPersonalityStyleTrait> traits = validation.valid() ? validation.styleTraits() : List.of();
            String script = validation.valid() ? validation.advancedScript() : "";
            data.profiles.put(mindId, new StoredMindPersonality(
                    profile,
                    traits,
                    script,
                    replyColor,
                    importState,
                    revision
            ));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Minds are written in UUID string order and traits in name order, so the same contents
        // always produce the same tag layout.
        List<UUID> mindIds = new ArrayList<>(profiles.keySet());
        mindIds.sort(Comparator.comparing(UUID::toString));
        for (UUID mindId : mindIds) {
            StoredMindPersonality stored = profiles.get(mindId);
            MindPersonalityProfile profile = stored.profile();
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("MindUUID", mindId);
            entry.m_128405_("Yandere", profile.yandere());
            entry.m_128405_("Tsundere", profile.tsundere());
            entry.m_128405_("Aloof", profile.aloof());
            entry.m_128405_("Gentle", profile.gentle());
            entry.m_128405_("SharpTongue", profile.sharpTongue());
            entry.m_128405_("Dominant", profile.dominant());
            entry.m_128405_("FungalTone", profile.fungalTone());
            List<MindPersonalityStyleTrait> sortedTraits = new ArrayList<>(stored.styleTraits());
            sortedTraits.sort(Comparator.comparing(MindPersonalityStyleTrait::name));
            ListTag traitTags = new ListTag();
            for (MindPersonalityStyleTrait trait : sortedTraits) {
                CompoundTag traitTag = new CompoundTag();
                traitTag.m_128359_("Name", trait.name());
                traitTag.m_128405_("Strength", trait.strength());
                traitTags.add(traitTag);
            }
            entry.m_128365_("StyleTraits", traitTags);
            entry.m_128359_("AdvancedScript", stored.advancedScript());
            // A null colour is written as an empty string; load passes that string back through
            // MindReplyColorRules.parseOverride.
            entry.m_128359_("ReplyColor", stored.replyColor() == null ? "" : stored.replyColor().name());
            entry.m_128359_("LegacyImportState", stored.legacyImportState().name());
            entry.m_128356_("Revision", stored.revision());
            list.add(entry);
        }
        tag.m_128365_("Profiles", list);
        return tag;
    }

    /**
     * Optimistic write: it succeeds only when expectedRevision equals the stored revision. For
     * example, with revision 3 stored, the first caller passing 3 stores revision 4, and a second
     * caller still passing 3 gets false and changes nothing.
     */
    public boolean trySet(UUID mindId, MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                          String advancedScript, HiveConfig.MindReplyColor replyColor, long expectedRevision) {
        if (mindId == null || profile == null || expectedRevision < 0L) {
            return false;
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(styleTraits, advancedScript);
        // Validation runs before the revision check, so an invalid request fails even with a
        // correct revision. Only the validated traits and script are stored.
        if (!validation.valid()) {
            return false;
        }

        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision) {
            return false;
        }

        // The legacy-import decision is carried over unchanged; only tryImportLegacy and
        // tryDismissLegacy change it.
        LegacyPersonalityImportState importState = legacyImportState(mindId);
        profiles.put(mindId, new StoredMindPersonality(
                profile,
                validation.styleTraits(),
                validation.advancedScript(),
                replyColor,
                importState,
                currentRevision + 1L
        ));
        m_77762_();
        return true;
    }

    public boolean trySet(UUID mindId, MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                          String advancedScript, long expectedRevision) {
        // Keeps whatever reply colour is currently stored.
        return trySet(mindId, profile, styleTraits, advancedScript, replyColor(mindId), expectedRevision);
    }

    public boolean trySet(UUID mindId, MindPersonalityProfile profile, long expectedRevision) {
        // Keeps the current traits and script, which are validated again inside the main trySet.
        return trySet(mindId, profile, styleTraits(mindId), advancedScript(mindId), expectedRevision);
    }

    public boolean tryReset(UUID mindId, long expectedRevision) {
        LegacyPersonalityImportState preservedImportState = legacyImportState(mindId);
        if (preservedImportState == null) {
            return false;
        }
        // Both branches restore the default trait scores and keep the reply colour and import
        // state. When traits or script exist, they are cleared to an empty list and an empty
        // script; otherwise the existing empty values are reused. A successful reset still bumps
        // the revision and creates an entry for a mind that had none.
        if (styleTraits(mindId).isEmpty() && advancedScript(mindId).isEmpty()) {
            return trySet(mindId, MindPersonalityProfile.canonicalDefault(), expectedRevision);
        }
        return trySet(mindId, MindPersonalityProfile.canonicalDefault(), List.of(), "", expectedRevision);
    }

    public boolean tryImportLegacy(UUID mindId, String advancedScript, long expectedRevision) {
        if (mindId == null || advancedScript == null || expectedRevision < 0L) {
            return false;
        }
        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision) {
            return false;
        }
        // A legacy decision is made only once: after IMPORTED or DISMISSED is stored, both legacy
        // methods return false.
        if (legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return false;
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(List.of(), advancedScript);
        if (!validation.valid()) {
            return false;
        }
        profiles.put(mindId, new StoredMindPersonality(
                profile(mindId),
                styleTraits(mindId),
                validation.advancedScript(),
                replyColor(mindId),
                LegacyPersonalityImportState.IMPORTED,
                currentRevision + 1L
        ));
        m_77762_();
        return true;
    }

    public boolean tryDismissLegacy(UUID mindId, long expectedRevision) {
        if (mindId == null || expectedRevision < 0L) {
            return false;
        }
        long currentRevision = revision(mindId);
        if (currentRevision != expectedRevision) {
            return false;
        }
        if (legacyImportState(mindId) != LegacyPersonalityImportState.NOT_DECIDED) {
            return false;
        }
        // Records the decision without touching any content; the revision still advances by one.
        profiles.put(mindId, new StoredMindPersonality(
                profile(mindId),
                styleTraits(mindId),
                advancedScript(mindId),
                replyColor(mindId),
                LegacyPersonalityImportState.DISMISSED,
                currentRevision + 1L
        ));
        m_77762_();
        return true;
    }

    /**
     * Moves the source mind's record onto the survivor and removes the source entry. No expected
     * revision is checked here.
     */
    public void mergeMind(UUID source, UUID survivor) {
        if (source == null || survivor == null || source.equals(survivor)) {
            return;
        }
        StoredMindPersonality sourceStored = profiles.get(source);
        if (sourceStored == null) {
            return;
        }
        long survivorRevision = revision(survivor);
        // An existing survivor profile wins; the source profile is dropped.
        if (profiles.containsKey(survivor)) {
            profiles.remove(source);
            m_77762_();
            return;
        }
        profiles.remove(source);
        // The moved record gets a revision above both minds'. For example, with source revision 5
        // and no survivor entry (revision 0), the survivor ends at 6, so any caller still holding
        // 5 or 0 fails its next write.
        profiles.put(survivor, new StoredMindPersonality(
                sourceStored.profile(),
                sourceStored.styleTraits(),
                sourceStored.advancedScript(),
                sourceStored.replyColor(),
                sourceStored.legacyImportState(),
                Math.max(sourceStored.revision(), survivorRevision) + 1L
        ));
        m_77762_();
    }

    public void purgeMind(UUID mindId) {
        // Only marks a change when an entry actually existed.
        if (mindId != null && profiles.remove(mindId) != null) {
            m_77762_();
        }
    }

    /**
     * Blank or unrecognised names, such as a value no longer in the enum, fall back to NOT_DECIDED
     * instead of failing the whole load.
     */
    private static LegacyPersonalityImportState parseImportState(String raw) {
        if (raw == null || raw.isBlank()) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
        try {
            return LegacyPersonalityImportState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
    }

    /**
     * Immutable snapshot of one mind. Every change builds a new instance instead of editing one in
     * place.
     */
    private record StoredMindPersonality(MindPersonalityProfile profile,
                                         List<MindPersonalityStyleTrait> styleTraits,
                                         String advancedScript,
                                         HiveConfig.MindReplyColor replyColor,
                                         LegacyPersonalityImportState legacyImportState,
                                         long revision) {
        /**
         * Normalises nulls so readers never see a null profile, list, script or import state. The
         * traits are held as an unmodifiable copy, and the revision is clamped to at least 0.
         * replyColor is stored as given, so it may be null.
         */
        private StoredMindPersonality {
            profile = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = advancedScript == null ? "" : advancedScript;
            legacyImportState = legacyImportState == null
                    ? LegacyPersonalityImportState.NOT_DECIDED
                    : legacyImportState;
            revision = Math.max(0L, revision);
        }
    }
}
