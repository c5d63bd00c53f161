package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;

import java.util.Map;
import java.util.UUID;

/**
 * One mind's AI routing as one viewer sees it. Blank profile ids inherit the global AI; the info
 * records are EMPTY then, or when the selected profile is gone. The options are the profiles the
 * viewer may choose, keyed by id. permissionMode, providerInfo and requestInfo are never null.
 */
public record MindAIProfileSnapshot(UUID mindId, String mindName, boolean archived, boolean editable,
                                    MindAIProfilePermissionMode permissionMode, long revision,
                                    String providerProfileId, String requestProfileId,
                                    MindAIProviderProfilePublicInfo providerInfo,
                                    MindAIRequestProfilePublicInfo requestInfo,
                                    Map<String, MindAIProviderProfilePublicInfo> providerOptions,
                                    Map<String, MindAIRequestProfilePublicInfo> requestOptions) {
}
