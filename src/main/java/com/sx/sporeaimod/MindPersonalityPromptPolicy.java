package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Turns a mind's personality into the expression rules given to the AI. The personality only
 * shapes tone and wording; relations, lifecycle, body facts and what the mind may do in the world
 * stay with the server, and the rules say so.
 */
public final class MindPersonalityPromptPolicy {
    private static final String[] AXIS_NAMES = {"病娇", "傲娇", "高冷", "温柔", "毒舌", "强势", "真菌语调"};

    private MindPersonalityPromptPolicy() {
    }

    /** The body the mind currently speaks through. */
    public enum FormContext {
        MIND_GIRL,
        PROTO,
        BODY_UNAVAILABLE
    }

    /** The full expression rules; null arguments count as default profile, no traits, no script. */
    public static String render(MindPersonalityProfile profile, List<MindPersonalityStyleTrait> styleTraits,
                                String advancedScript, String affectionStage, FormContext form) {
        MindPersonalityProfile values = profile == null ? MindPersonalityProfile.canonicalDefault() : profile;
        int[] axes = axes(values);
        List<String> axisLines = new ArrayList<>();
        for (int i = 0; i < AXIS_NAMES.length; i++) {
            axisLines.add(AXIS_NAMES[i] + " " + axes[i] + "（" + intensity(axes[i]) + "）");
        }
        String traits = traitText(styleTraits, 6);
        String script = advancedScript == null ? "" : advancedScript.strip();
        return "七轴倾向：" + String.join("、", axisLines) + "。"
                + (traits.isEmpty() ? "" : "风格短词（强度 0-100）：" + traits + "。")
                + (script.isEmpty() ? "" : "玩家设定的高级描述：" + script + "。")
                + "好感阶段：" + stageText(affectionStage) + "。"
                + formSentence(form) + "。"
                + "数值越高，这种倾向在语气中越明显；低于 25 的倾向不要表现出来。"
                + "人格只决定语气和措辞，不得据此编造或改变关系、生命周期、身体状态或已发生的世界动作。";
    }

    /** One line for the personality screen: the leading tendencies, affection stage and form. */
    public static String previewSummary(MindPersonalityProfile profile, String affectionStage, FormContext form) {
        List<String> leading = leadingAxes(profile == null ? MindPersonalityProfile.canonicalDefault() : profile, 3);
        return "主调 " + (leading.isEmpty() ? "平和克制" : String.join("、", leading))
                + " · 好感 " + stageText(affectionStage) + " · " + formLabel(form);
    }

    /** The axes of at least 50, strongest first (ties in axis order), as "病娇 85". */
    static List<String> leadingAxes(MindPersonalityProfile profile, int limit) {
        int[] axes = axes(profile);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < axes.length; i++) {
            if (axes[i] >= 50) order.add(i);
        }
        order.sort(Comparator.comparingInt((Integer i) -> axes[i]).reversed());
        return order.stream().limit(limit).map(i -> AXIS_NAMES[i] + " " + axes[i]).toList();
    }

    /** The strongest traits first, as "粘人 70、腹黑 50"; "" when there are none. */
    static String traitText(List<MindPersonalityStyleTrait> styleTraits, int limit) {
        if (styleTraits == null) return "";
        return styleTraits.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                .limit(limit)
                .map(trait -> trait.name() + " " + trait.strength())
                .collect(Collectors.joining("、"));
    }

    static String formLabel(FormContext form) {
        return switch (form == null ? FormContext.BODY_UNAVAILABLE : form) {
            case MIND_GIRL -> "心智娘形态";
            case PROTO -> "原初菌体形态";
            case BODY_UNAVAILABLE -> "暂无可用身体";
        };
    }

    static String stageText(String affectionStage) {
        return affectionStage == null || affectionStage.isBlank() ? "未知" : affectionStage;
    }

    private static String formSentence(FormContext form) {
        return switch (form == null ? FormContext.BODY_UNAVAILABLE : form) {
            case MIND_GIRL -> "你以心智娘的人形身体说话，可以有表情和动作描写";
            case PROTO -> "你以原初菌体的形态说话，声音更像菌群的低语，不要描写人形的表情或动作";
            case BODY_UNAVAILABLE -> "你当前没有可用的身体，只能以意识的声音表达，不要描写任何身体动作";
        };
    }

    private static String intensity(int value) {
        if (value >= 75) return "强烈";
        if (value >= 50) return "明显";
        if (value >= 25) return "轻微";
        return "不表现";
    }

    private static int[] axes(MindPersonalityProfile profile) {
        return new int[] {profile.yandere(), profile.tsundere(), profile.aloof(), profile.gentle(),
                profile.sharpTongue(), profile.dominant(), profile.fungalTone()};
    }
}
