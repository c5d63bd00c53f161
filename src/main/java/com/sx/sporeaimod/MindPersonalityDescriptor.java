package com.sx.sporeaimod;

import java.util.List;

/** A short human-readable description of a personality for the personality screen. */
public final class MindPersonalityDescriptor {
    private MindPersonalityDescriptor() {
    }

    /** headline names the leading tendencies and form; summary adds styles and affection stage. */
    public record Description(String headline, String summary) {
    }

    public static Description describe(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> traits,
                                       String affectionStage, MindPersonalityPromptPolicy.FormContext form) {
        List<String> leading = MindPersonalityPromptPolicy.leadingAxes(
                profile == null ? MindPersonalityProfile.canonicalDefault() : profile, 2);
        String styles = MindPersonalityPromptPolicy.traitText(traits, 3);
        String headline = (leading.isEmpty() ? "平和克制" : String.join(" · ", leading))
                + "（" + MindPersonalityPromptPolicy.formLabel(form) + "）";
        String summary = (styles.isEmpty() ? "未添加自定义风格" : "风格：" + styles)
                + " · 好感阶段：" + MindPersonalityPromptPolicy.stageText(affectionStage);
        return new Description(headline, summary);
    }
}
