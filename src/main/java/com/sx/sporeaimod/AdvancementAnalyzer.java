/*
 * Classifies a just-completed Advancement and turns it into a HiveEvent. analyze first runs
 * shouldIgnore, which drops null, recipe-like and display-less advancements. It then scores
 * importance from keyword matches over the lowercased title, description and id path, and formats
 * those strings into the event content. isImportantAdvancement is a separate, looser pre-filter
 * with a shorter keyword list that also searches the namespace. Matching is plain substring
 * search, so English and Chinese keywords sit side by side.
 */
package com.sx.sporeaimod;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.resources.ResourceLocation;

/**
 * 只识别“真实进度”，不编造。
 * 真实进度来自玩家刚刚完成的 Advancement。
 */
public final class AdvancementAnalyzer {

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private AdvancementAnalyzer() {
    }

    /**
     * 是否是配方类 Advancement。
     *
     * recipes.* 全部忽略。
     */
    public static boolean isRecipeAdvancement(Advancement advancement) {

        // A missing advancement or id counts as a recipe, so anything without an id is treated as
        // ignorable.
        if (advancement == null) {

            return true;
        }

        ResourceLocation id = advancement.m_138327_();

        if (id == null) {

            return true;
        }

        // Both the path and the full namespace:path form are lowercased. So
        // "minecraft:recipes/misc/x" matches on the path prefix, and any path containing "Recipe"
        // in any case matches too.
        String path = id.m_135815_().toLowerCase();

        String full = id.toString().toLowerCase();

        return path.startsWith("recipes/")
                || path.contains("recipe")
                || full.contains("/recipes/")
                || full.contains(":recipe/");
    }

    /**
     * 是否是值得立即响应的重要真实进度。
     *
     * 注意：
     * 这里只做预筛。
     */
    public static boolean isImportantAdvancement(Advancement advancement) {

        if (advancement == null) {

            return false;
        }

        // Unlike analyze, this searches the full id including the namespace, plus the title and
        // description when a DisplayInfo exists.
        String joined = advancement.m_138327_().toString().toLowerCase();

        if (advancement.m_138320_() != null) {

            DisplayInfo display = advancement.m_138320_();

            String title = display.m_14977_().getString().toLowerCase();

            String description = display.m_14985_().getString().toLowerCase();

            joined += " " + title;
            joined += " " + description;
        }

        return containsAny(
                joined,
                "diamond",
                "钻石",
                "netherite",
                "下界合金",
                "elytra",
                "鞘翅",
                "beacon",
                "信标"
        );
    }

    /**
     * 需要忽略的 advancement：
     * - null
     * - 配方类 advancement
     * - 没有 display 的 advancement
     */
    public static boolean shouldIgnore(Advancement advancement) {

        if (advancement == null) {

            return true;
        }

        if (isRecipeAdvancement(advancement)) {

            return true;
        }

        return advancement.m_138320_() == null;
    }

    /**
     * 从真实 advancement 构造事件。
     *
     * 使用 Minecraft 提供的标题、描述、ID。
     */
    public static HiveEvent analyze(
            Advancement advancement,
            long gameTime
    ) {

        // Ignored advancements yield null rather than an event, so callers must null-check the
        // result.
        if (shouldIgnore(advancement)) {

            return null;
        }

        String id = advancement.m_138327_().toString();

        String title = "未知进度";

        String description = "未知描述";

        if (advancement.m_138320_() != null) {

            DisplayInfo display = advancement.m_138320_();

            title = display.m_14977_().getString();

            description = display.m_14985_().getString();
        }

        // Only the id path, not the namespace, is joined with the title and description for
        // keyword scoring.
        String lower = (
                title + " "
                        + description + " "
                        + advancement.m_138327_().m_135815_()
        ).toLowerCase();

        // Tiers are tested from highest down and the first match wins. This matters because
        // keywords overlap: "netherite" contains "nether" and "下界合金" contains "下界", so text
        // mentioning netherite scores 10, not 8. Text that matches nothing keeps the default of 3.
        int importance = 3;

        if (containsAny(
                lower,
                "netherite",
                "下界合金",
                "ancient debris",
                "远古残骸",
                "ender dragon",
                "末影龙",
                "warden",
                "监守者",
                "wither",
                "凋灵",
                "ancient city",
                "古城"
        )) {

            importance = 10;

        } else if (containsAny(
                lower,
                "diamond",
                "钻石",
                "enchant",
                "附魔",
                "nether",
                "下界",
                "the end",
                "末地",
                "bastion",
                "堡垒"
        )) {

            importance = 8;

        } else if (containsAny(
                lower,
                "iron",
                "铁",
                "gold",
                "金",
                "village",
                "村庄",
                "mine",
                "矿"
        )) {

            // lower includes only the id path, so the namespace alone cannot match "mine".
            importance = 5;
        }

        // Placeholders are filled in order with the id, title and description in their original
        // case, unlike the lowercased copy used for scoring.
        String content = """
                【真实Minecraft进度事件】

                玩家刚刚完成了真实Minecraft Advancement。

                ID：
                %s

                标题：
                【%s】

                描述：
                【%s】

                以上内容全部来自Minecraft。

                注意：

                你可以对这个事件产生感觉。

                不要机械地把事件重新播报给玩家。
                """.formatted(
                id,
                title,
                description
        );

        // The last argument is true only for the 8 and 10 tiers.
        return new HiveEvent(
                HiveEvent.Type.PLAYER_GOT_ADVANCEMENT,
                gameTime,
                content,
                importance,
                importance >= 8
        );
    }

    /**
     * Case-sensitive substring test, so callers lowercase the text first; the Chinese keywords
     * have no case. Returns false when no values are given.
     */
    private static boolean containsAny(
            String text,
            String... values
    ) {

        for (String value : values) {

            if (text.contains(value)) {

                return true;
            }
        }

        return false;
    }
}
