/*
 * Checks an operator's draft or delete request, builds a new immutable catalogue with one provider
 * profile added, replaced or removed, and persists it through MindAIRoutingProfileConfig.save
 * before bumping the routing runtime's revision. upsert and delete are synchronized on this class,
 * so two edits cannot both start from the same catalogue and lose one change. Validation and
 * storage failures come back as a Reason with an operator-facing message rather than as an
 * exception. listSafe gives views without keys, for sending to clients.
 */
package com.sx.sporeaimod.ai;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Server-side creation, update and deletion of provider profiles. The caller has checked that the
 * actor is an operator. Changes are written to the profile file at once and every mind using a
 * changed profile picks it up with its next request.
 */
public final class MindAIProviderProfileMutationService {
    /**
     * These are the canonical names stored in profiles; after alias mapping, preset() turns any
     * value outside this set into CUSTOM.
     */
    private static final Set<String> PRESETS = Set.of("DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN", "CUSTOM");

    private MindAIProviderProfileMutationService() {
    }

    /**
     * Creates or updates one profile. Id, display name, an http(s) URL and the model are required;
     * a new profile also needs a key, while a blank key keeps the stored key of an existing one.
     * A blank public model name shows the model.
     */
    public static synchronized MindAIProviderProfileMutationResult upsert(MindAIProviderProfileDraft draft) {
        if (draft == null) return result(MindAIProviderProfileMutationResult.Reason.INVALID_REQUEST, "", "请求无效。");
        // The id is trimmed before it is validated, so " abc " is saved as "abc". A blank id fails
        // the pattern.
        String id = clean(draft.profileId());
        if (!MindAIRoutingProfileCatalog.validProfileId(id)) {
            return result(MindAIProviderProfileMutationResult.Reason.INVALID_REQUEST, id,
                    "配置标识只允许 1–64 位字母、数字、点、下划线或短横线。");
        }
        String displayName = clean(draft.displayName());
        String apiUrl = clean(draft.apiUrl());
        String model = clean(draft.model());
        // These checks run on trimmed values, so a field holding only spaces counts as empty.
        if (displayName.isEmpty() || apiUrl.isEmpty() || model.isEmpty()) {
            return result(MindAIProviderProfileMutationResult.Reason.INVALID_REQUEST, id,
                    "保存失败：显示名称、API 地址和模型都必须填写。");
        }
        if (!httpUrl(apiUrl)) {
            return result(MindAIProviderProfileMutationResult.Reason.INVALID_REQUEST, id,
                    "保存失败：API 地址必须是 http:// 或 https:// 开头的完整地址。");
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        MindAIRoutingProfileCatalog.ProviderProfile existing = catalog.providerProfiles().get(id);
        // For example, updating profile "a" whose stored key is "k" with a blank key keeps "k". A
        // new id with a blank key gives MISSING_API_KEY, and so does an existing profile with no
        // stored key.
        String key = clean(draft.replacementApiKey());
        if (key.isEmpty()) {
            if (existing == null || existing.apiKey().isEmpty()) {
                return result(MindAIProviderProfileMutationResult.Reason.MISSING_API_KEY, id,
                        "保存失败：新建独立 AI 配置必须填写自己的 API 密钥（Key）。");
            }
            key = existing.apiKey();
        }
        String publicModel = clean(draft.publicModelName());
        // A blank public model name falls back to the real model: model "qwen-plus" with a blank
        // public name is shown as "qwen-plus".
        MindAIRoutingProfileCatalog.ProviderProfile profile = new MindAIRoutingProfileCatalog.ProviderProfile(
                id, displayName, publicModel.isEmpty() ? model : publicModel, preset(draft.providerPreset()),
                apiUrl, key, model);
        // The catalogue's maps are unmodifiable, so edits go to a copy. The catalogue constructor
        // re-sorts by id, so the insertion order here does not matter.
        Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>(catalog.providerProfiles());
        providers.put(id, profile);
        // Request profiles are carried over unchanged; only provider profiles are edited here.
        if (!store(new MindAIRoutingProfileCatalog(providers, catalog.requestProfiles()))) {
            return result(MindAIProviderProfileMutationResult.Reason.STORAGE_ERROR, id, "保存失败：服务器无法写入 AI 配置文件。");
        }
        // Whether the id existed before the save decides between the create and the update
        // message.
        return result(MindAIProviderProfileMutationResult.Reason.OK, id,
                (existing == null ? "已创建独立 AI 配置：" : "已更新独立 AI 配置：") + displayName);
    }

    /** Deletes one profile unless a mind still selects it (referencedProfileIds). */
    public static synchronized MindAIProviderProfileMutationResult delete(String profileId, Set<String> referencedProfileIds) {
        String id = clean(profileId);
        if (!MindAIRoutingProfileCatalog.validProfileId(id)) {
            return result(MindAIProviderProfileMutationResult.Reason.INVALID_REQUEST, id, "删除失败：配置标识无效。");
        }
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();
        if (!catalog.providerProfiles().containsKey(id)) {
            return result(MindAIProviderProfileMutationResult.Reason.NOT_FOUND, id, "删除失败：服务器上没有这个独立 AI 配置。");
        }
        // NOT_FOUND is checked before this. A null set counts as no mind referencing the profile.
        if (referencedProfileIds != null && referencedProfileIds.contains(id)) {
            return result(MindAIProviderProfileMutationResult.Reason.PROFILE_IN_USE, id,
                    "删除失败：仍有心智在使用这个独立 AI 配置，请先让它们改回继承全局 AI。");
        }
        Map<String, MindAIRoutingProfileCatalog.ProviderProfile> providers = new LinkedHashMap<>(catalog.providerProfiles());
        providers.remove(id);
        if (!store(new MindAIRoutingProfileCatalog(providers, catalog.requestProfiles()))) {
            return result(MindAIProviderProfileMutationResult.Reason.STORAGE_ERROR, id, "删除失败：服务器无法写入 AI 配置文件。");
        }
        return result(MindAIProviderProfileMutationResult.Reason.OK, id, "已删除独立 AI 配置：" + id);
    }

    /** Key-free views of every provider profile, keyed by id. */
    public static Map<String, MindAIEditableProviderProfile> listSafe() {
        Map<String, MindAIEditableProviderProfile> result = new LinkedHashMap<>();
        for (MindAIRoutingProfileCatalog.ProviderProfile profile : MindAIRoutingProfileConfig.get().providerProfiles().values()) {
            result.put(profile.id(), profile.editable());
        }
        return result;
    }

    /**
     * save writes the file and installs the catalogue; catalogChanged then raises the base
     * revision, so every mind's route revision changes. If save throws, it never reaches its last
     * line, which installs the catalogue, so the in-memory catalogue stays as it was.
     */
    private static boolean store(MindAIRoutingProfileCatalog catalog) {
        try {
            MindAIRoutingProfileConfig.save(catalog);
            MindAIRoutingRuntime.global().catalogChanged();
            return true;
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /** Known presets and their legacy aliases keep their name; anything else is CUSTOM. */
    private static String preset(String value) {
        // For example, " doubao " becomes "DOUBAO" and then "VOLCENGINE"; null and "myhost" both
        // end as CUSTOM.
        String normalized = clean(value).toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "ZHIPU_GLM" -> "ZHIPU";
            case "VOLCENGINE_DOUBAO", "DOUBAO" -> "VOLCENGINE";
            case "GOOGLE_GEMINI" -> "GEMINI";
            case "ALIBABA_QWEN" -> "QWEN";
            default -> PRESETS.contains(normalized) ? normalized : "CUSTOM";
        };
    }

    private static boolean httpUrl(String value) {
        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    private static MindAIProviderProfileMutationResult result(MindAIProviderProfileMutationResult.Reason reason,
                                                              String id, String message) {
        return new MindAIProviderProfileMutationResult(reason, id, message);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
