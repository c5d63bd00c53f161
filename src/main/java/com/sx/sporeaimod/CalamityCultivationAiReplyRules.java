package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the model's answer to a cultivation request. The expected answer is a JSON object with a
 * boolean "approved", either bare or as the content of an OpenAI-style chat completion
 * (choices[0].message.content), e.g. {"approved": true, "reason": "..."}.
 */
final class CalamityCultivationAiReplyRules {
    private CalamityCultivationAiReplyRules() {
    }

    /**
     * True only for an explicit boolean true under "approved". Null, blank, unparsable replies,
     * a missing field or any other value give false.
     */
    static boolean approved(String response) {
        JsonObject decision = object(response);
        if (decision != null && decision.has("choices") && decision.get("choices").isJsonArray()) {
            try {
                decision = object(decision.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString());
            } catch (RuntimeException malformed) {
                return false;
            }
        }
        if (decision == null) {
            return false;
        }
        JsonElement approved = decision.get("approved");
        return approved != null && approved.isJsonPrimitive() && approved.getAsJsonPrimitive().isBoolean()
                && approved.getAsBoolean();
    }

    /** The JSON object in text: the whole text, else its outermost {...} span; null if none. */
    private static JsonObject object(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JsonElement parsed = JsonParser.parseString(text.substring(start, end + 1));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
