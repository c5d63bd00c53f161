package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Approach corridors to a located core. Eight straight corridors (the four axes, then the four
 * diagonals) run four steps out from the core; each is sampled five blocks high around the core's
 * level. A corridor's landing is its outermost step.
 */
public final class WarCoreRaidCorridorRules {
    private static final int[][] DIRECTIONS = {
            {0, -1}, {1, 0}, {0, 1}, {-1, 0}, {1, -1}, {1, 1}, {-1, 1}, {-1, -1}
    };
    private static final int LENGTH = 4;
    private static final int MIN_Y = -2;
    private static final int MAX_Y = 2;
    /** Landing heights relative to the core, in order of preference. */
    private static final int[] LANDING_Y = {0, 1, -1};
    private static final List<Point> POSITIONS = buildPositions();

    private WarCoreRaidCorridorRules() {
    }

    /** An offset from the core's block position. */
    public record Point(int x, int y, int z) {
    }

    /**
     * A sampled block: open (air or water), water, a natural or an artificial solid, its hardness
     * and whether the raid's digger may break it.
     */
    public record Cell(boolean open, boolean water, boolean natural, boolean artificial, double hardness,
            boolean breakable) {
    }

    /** A workable corridor: where units land and what its terrain asks of them. */
    public record Route(Point landing, WarCoreRaidTerrainRules.Terrain terrain) {
    }

    /** Every offset to sample, corridor by corridor, step by step, bottom to top. */
    public static List<Point> positions() {
        return POSITIONS;
    }

    /**
     * The workable corridors. A corridor needs a landing on its outermost step (an open cell with
     * open space above and a solid or water floor below) and a passable path at the core's level
     * on its inner steps: open cells, or natural blocks the digger may break (a breach). An
     * artificial or unbreakable block, or an unsampled cell, closes the corridor. Dry corridors
     * come first, then those needing a breach (softest first), then submerged ones; ties keep
     * corridor order.
     */
    public static List<Route> routes(Map<Point, Cell> cells) {
        if (cells == null || cells.isEmpty()) return List.of();
        List<Route> routes = new ArrayList<>();
        for (int[] direction : DIRECTIONS) {
            Route route = route(cells, direction[0], direction[1]);
            if (route != null) routes.add(route);
        }
        routes.sort(Comparator.comparingInt((Route route) -> route.terrain().submerged() ? 1 : 0)
                .thenComparingInt(route -> route.terrain().needsBreach() ? 1 : 0)
                .thenComparingDouble(route -> route.terrain().obstructionHardness()));
        return List.copyOf(routes);
    }

    private static Route route(Map<Point, Cell> cells, int dx, int dz) {
        Point landing = null;
        boolean submerged = false;
        for (int y : LANDING_Y) {
            Cell feet = cells.get(new Point(dx * LENGTH, y, dz * LENGTH));
            Cell head = cells.get(new Point(dx * LENGTH, y + 1, dz * LENGTH));
            Cell floor = cells.get(new Point(dx * LENGTH, y - 1, dz * LENGTH));
            if (feet == null || head == null || floor == null || !feet.open() || !head.open()
                    || (floor.open() && !floor.water())) {
                continue;
            }
            landing = new Point(dx * LENGTH, y, dz * LENGTH);
            submerged = feet.water() || head.water() || floor.water();
            break;
        }
        if (landing == null) return null;
        boolean breach = false;
        double hardness = 0.0D;
        for (int step = 1; step < LENGTH; step++) {
            for (int y = 0; y <= 1; y++) {
                Cell cell = cells.get(new Point(dx * step, y, dz * step));
                if (cell == null) return null;
                if (cell.open()) {
                    submerged |= cell.water();
                } else if (cell.natural() && cell.breakable()) {
                    breach = true;
                    hardness = Math.max(hardness, cell.hardness());
                } else {
                    return null;
                }
            }
        }
        return new Route(landing, new WarCoreRaidTerrainRules.Terrain(submerged, breach, hardness, false, true));
    }

    private static List<Point> buildPositions() {
        List<Point> points = new ArrayList<>();
        for (int[] direction : DIRECTIONS) {
            for (int step = 1; step <= LENGTH; step++) {
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    points.add(new Point(direction[0] * step, y, direction[1] * step));
                }
            }
        }
        return List.copyOf(points);
    }
}
