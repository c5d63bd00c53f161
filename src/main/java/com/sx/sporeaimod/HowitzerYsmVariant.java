package com.sx.sporeaimod;

/** YSM model ids of the Howitzer, one per radioactive state and remaining arms. */
public final class HowitzerYsmVariant {
    private HowitzerYsmVariant() {
    }

    /**
     * "calamity_howitzer_" + "radioactive" or "normal" + the arms left: "_both_arms",
     * "_left_arm", "_right_arm" or "_armless". For example (false, true, false) gives
     * "calamity_howitzer_normal_left_arm".
     */
    public static String model(boolean radioactive, boolean leftArm, boolean rightArm) {
        String arms = leftArm && rightArm ? "both_arms" : leftArm ? "left_arm"
                : rightArm ? "right_arm" : "armless";
        return "calamity_howitzer_" + (radioactive ? "radioactive" : "normal") + "_" + arms;
    }
}
