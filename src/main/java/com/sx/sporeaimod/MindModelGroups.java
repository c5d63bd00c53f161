package com.sx.sporeaimod;

import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Splits the appearance models into the two tabs of the appearance screen: "心智娘", models made
 * for minds, and "第三方模型", every other model. A selection is "ysm:" + a YSM model id, or the
 * name of a legacy model folder under OpenModelClient.ROOT.
 */
public final class MindModelGroups {
    private static final String YSM = "ysm:";

    private MindModelGroups() {
    }

    /**
     * Whether the screen can list and apply the model: not "" (no custom model), not an empty
     * "ysm:" and not one of the entity-only calamity models.
     */
    public static boolean selectable(String modelId) {
        if (modelId == null || modelId.isEmpty()) return false;
        if (!modelId.startsWith(YSM)) return true;
        String name = modelId.substring(YSM.length());
        return !name.isEmpty() && !name.startsWith("calamity_");
    }

    /**
     * Whether the model was made for minds: every legacy folder model (that format exists only
     * for minds), and a YSM model whose custom folder carries the mind crank animations
     * (MindYsmCrankPoseRules.installed).
     */
    public static boolean isMind(String modelId) {
        if (!modelId.startsWith(YSM)) return true;
        return MindYsmCrankPoseRules.installed(FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom"),
                modelId.substring(YSM.length()));
    }

    /** The selectable models of one tab, in their given order. */
    public static List<String> filter(List<String> models, boolean mindGroup) {
        return models.stream().filter(MindModelGroups::selectable)
                .filter(model -> isMind(model) == mindGroup).toList();
    }

    /** The display name: the YSM id without "ysm:", or the folder name marked as a legacy model. */
    public static String label(String modelId) {
        return modelId.startsWith(YSM) ? modelId.substring(YSM.length()) : modelId + "（旧模型）";
    }
}
