package com.sx.sporeaimod;

/**
 * Capture of a loaded territory node. Progress is the captured fraction from 0 to 1; it rises
 * over captureSeconds while a supplied attacker outnumbers the defenders and falls back at the
 * same rate otherwise.
 */
public final class WarCaptureRules {
    private WarCaptureRules() {
    }

    public enum Completion {
        NONE,
        TRANSFER
    }

    /**
     * Cores are never captured and always give 0. A captureSeconds below 1 counts as 1 second.
     * The result is clamped to 0..1; a non-finite current progress counts as 0.
     */
    public static double nextProgress(
            TerritoryNodeKind kind,
            double currentProgress,
            int attackerStrength,
            int defenderStrength,
            boolean attackerSupplied,
            int captureSeconds,
            long elapsedTicks
    ) {
        if (kind == null || kind == TerritoryNodeKind.CORE) {
            return 0.0D;
        }
        double current = Double.isFinite(currentProgress) ? clamp(currentProgress) : 0.0D;
        double step = Math.max(0L, elapsedTicks) / (Math.max(1, captureSeconds) * 20.0D);
        boolean advancing = attackerSupplied && attackerStrength > 0 && attackerStrength > defenderStrength;
        return clamp(advancing ? current + step : current - step);
    }

    /**
     * TRANSFER only for a fully captured OUTPOST or RESOURCE node whose anchor block entity is
     * present; nests and cores are never transferred by capture.
     */
    public static Completion completion(TerritoryNodeKind kind, double progress, boolean hasAnchorBlockEntity) {
        boolean transferable = kind == TerritoryNodeKind.OUTPOST || kind == TerritoryNodeKind.RESOURCE;
        return transferable && hasAnchorBlockEntity && progress >= 1.0D ? Completion.TRANSFER : Completion.NONE;
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
