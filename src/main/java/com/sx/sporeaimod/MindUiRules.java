package com.sx.sporeaimod;

import java.util.Locale;

/** Text and index rules of the mind monitor and the navigation bar. */
public final class MindUiRules {
    /** Longest mind name, in UTF-16 units (the same limit as /sporemind rename). */
    private static final int MAX_NAME_LENGTH = 32;
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};
    private static final String[] SIDES = {"正前方", "右前方", "右侧", "右后方", "正后方", "左后方", "左侧", "左前方"};

    private MindUiRules() {
    }

    /**
     * A name as it may be sent: § formatting codes and control characters removed, trimmed, and
     * cut to 32 UTF-16 units without splitting a character. "" means the name is not usable.
     */
    public static String normalizeMindName(String raw) {
        if (raw == null) return "";
        StringBuilder kept = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '§') {
                i++;
            } else if (!Character.isISOControl(c)) {
                kept.append(c);
            }
        }
        String name = kept.toString().trim();
        if (name.length() > MAX_NAME_LENGTH) {
            int end = Character.isHighSurrogate(name.charAt(MAX_NAME_LENGTH - 1))
                    ? MAX_NAME_LENGTH - 1 : MAX_NAME_LENGTH;
            name = name.substring(0, end).trim();
        }
        return name;
    }

    /**
     * The index after a step of direction through a list of size entries, wrapping at both ends;
     * -1 for an empty list, and 0 when nothing was viewed yet.
     */
    public static int cycleViewedIndex(int current, int size, int direction) {
        if (size <= 0) return -1;
        if (current < 0) return 0;
        return Math.floorMod(current + direction, size);
    }

    /**
     * The navigation bar's text toward a block position: in the player's dimension, an arrow and
     * the side relative to the player's facing plus the horizontal distance; in another
     * dimension, where the target is. A "LAST_KNOWN" kind marks the position as the last one
     * known. "" (bar hidden) when there is no position: a blank or "NONE" kind, or no dimension.
     */
    public static String navigationText(String locationKind, String dimension, int x, int y, int z,
            String playerDimension, double playerX, double playerZ, float playerYaw) {
        if (locationKind == null || locationKind.isBlank() || locationKind.equals("NONE")
                || dimension == null || dimension.isBlank()) {
            return "";
        }
        String label = locationKind.equals("LAST_KNOWN") ? "最后已知位置" : "追踪目标";
        String position = "(" + x + ", " + y + ", " + z + ")";
        if (!dimension.equals(playerDimension)) {
            return label + " · 位于" + dimensionName(dimension) + " " + position;
        }
        double dx = x + 0.5 - playerX;
        double dz = z + 0.5 - playerZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance < 2.0) {
            return label + " · 就在附近 " + position;
        }
        // Minecraft yaw: 0 faces +z and grows clockwise, so the bearing of (dx, dz) is atan2(-dx, dz).
        double bearing = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = Math.floorMod(Math.round(bearing - playerYaw), 360);
        int sector = Math.floorMod(Math.round(relative / 45.0), 8);
        return label + " " + ARROWS[sector] + " " + SIDES[sector] + " "
                + Math.round(distance) + " 格 " + position;
    }

    /** Ticks left until the target tick, counted from the snapshot's server tick plus the client ticks since; never negative. */
    public static long remainingCountdownTicks(long targetTick, long snapshotServerTick, long elapsedClientTicks) {
        return Math.max(0L, targetTick - (snapshotServerTick + elapsedClientTicks));
    }

    /**
     * The countdown line for a countdown kind and its ticks: "" for "NONE"; the tumour kinds get
     * the raw remaining ticks (negative = unknown); others the remaining ticks of a respawn
     * ("RESPAWN"), a rebirth ("REBIRTH"), a cocoon ("COCOON") or any other countdown. Ticks are
     * shown as m:ss, or h:mm:ss from an hour on, seconds rounded up.
     */
    public static String countdownText(String kind, long ticks) {
        if (kind == null || kind.isBlank() || kind.equals("NONE")) return "";
        if (kind.equals("TUMOR_UNKNOWN") || kind.equals("TUMOR_GROWTH") && ticks < 0) {
            return "蜂巢肿瘤成长中：剩余时间未知";
        }
        String label = switch (kind) {
            case "TUMOR_GROWTH" -> "蜂巢肿瘤成熟";
            case "RESPAWN" -> "核心重构";
            case "REBIRTH" -> "心智重生";
            case "COCOON" -> "破茧";
            default -> "倒计时";
        };
        return label + "：" + duration(Math.max(0L, ticks));
    }

    private static String duration(long ticks) {
        long seconds = (ticks + 19) / 20;
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    private static String dimensionName(String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> "主世界";
            case "minecraft:the_nether" -> "下界";
            case "minecraft:the_end" -> "末地";
            default -> dimension;
        };
    }
}
