/*
 * Maps a provider preset key to its default chat-completions URL and default model through two
 * switches over the same normalized key. Each switch returns "" for null, blank or unknown keys,
 * including CUSTOM. Only the six plain names match, so aliases such as ZHIPU_GLM also give "".
 */
package com.sx.sporeaimod.ai;

import java.util.Locale;

/**
 * The default chat-completions endpoint and model of each provider preset. The URL is the full
 * OpenAI-compatible endpoint that AIClient posts to. Unknown keys give "".
 */
public final class MindAIProviderPresetDefaults {
    private MindAIProviderPresetDefaults() {
    }

    public static String apiUrl(String presetKey) {
        return switch (key(presetKey)) {
            case "deepseek" -> "https://api.deepseek.com/chat/completions";
            case "zhipu" -> "https://open.bigmodel.cn/api/paas/v4/chat/completions";
            case "volcengine" -> "https://ark.cn-beijing.volces.com/api/v3/chat/completions";
            case "openai" -> "https://api.openai.com/v1/chat/completions";
            case "gemini" -> "https://generativelanguage.googleapis.com/v1beta/openai/chat/completions";
            case "qwen" -> "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions";
            default -> "";
        };
    }

    /**
     * The cases must stay in step with apiUrl, or a preset would get a URL with no model, or a
     * model with no URL.
     */
    public static String model(String presetKey) {
        return switch (key(presetKey)) {
            case "deepseek" -> "deepseek-chat";
            case "zhipu" -> "glm-4-flash";
            case "volcengine" -> "doubao-1-5-pro-32k-250115";
            case "openai" -> "gpt-4o-mini";
            case "gemini" -> "gemini-2.0-flash";
            case "qwen" -> "qwen-plus";
            default -> "";
        };
    }

    /**
     * Trimming and lower-casing with Locale.ROOT let the upper-case names that profiles store,
     * such as "DEEPSEEK", match the lower-case cases. Null becomes "" and falls to the default
     * case.
     */
    private static String key(String presetKey) {
        return presetKey == null ? "" : presetKey.trim().toLowerCase(Locale.ROOT);
    }
}
