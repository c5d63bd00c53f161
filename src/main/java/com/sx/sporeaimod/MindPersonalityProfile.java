package com.sx.sporeaimod;

/**
 * The seven base axes of a mind's personality, each 0..100; values outside are clamped.
 */
public record MindPersonalityProfile(int yandere, int tsundere, int aloof, int gentle, int sharpTongue,
                                     int dominant, int fungalTone) {
    public MindPersonalityProfile {
        yandere = clamp(yandere);
        tsundere = clamp(tsundere);
        aloof = clamp(aloof);
        gentle = clamp(gentle);
        sharpTongue = clamp(sharpTongue);
        dominant = clamp(dominant);
        fungalTone = clamp(fungalTone);
    }

    /** The profile of a mind nobody customised; the personality screen's sliders start here too. */
    public static MindPersonalityProfile canonicalDefault() {
        return new MindPersonalityProfile(85, 35, 15, 40, 25, 20, 60);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
