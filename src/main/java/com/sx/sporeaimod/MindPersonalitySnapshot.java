package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Everything a viewer may see of one mind's personality, with the revision the next edit must
 * expect. profile is never null; replyColor is null when the mind follows the global default.
 */
public record MindPersonalitySnapshot(UUID mindId, String mindName, String shortId, boolean archived,
                                      boolean active, boolean editable, String bodyStage, boolean humanForm,
                                      double affection, String affectionStage, MindPersonalityProfile profile,
                                      List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                      HiveConfig.MindReplyColor replyColor,
                                      LegacyPersonalityImportState legacyImportState,
                                      boolean legacyImportAvailable, long revision) {
}
