package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.HiveConfig;

/**
 * Page arithmetic of the mind-girl inventory: 6 pages of 9 slots, of which 1 to 6 are unlocked.
 * Every count is normalised to 1..6, so each result fits in one unsigned byte.
 */
public final class MindGirlInventoryCapacity {
    private static final int MAX_PAGES = MindGirlExpandableInventory.PUBLIC_SLOT_COUNT / 9;
    /** The configured maximum while the config file is not loaded. */
    private static final int DEFAULT_MAXIMUM_PAGES = 3;

    private MindGirlInventoryCapacity() {
    }

    /** A stored or unlocked page count, clamped to 1..6 (idempotent). */
    public static int storedPages(int pages) {
        return Math.max(1, Math.min(MAX_PAGES, pages));
    }

    /** A configured maximum page count, clamped to 1..6 (idempotent). */
    public static int configuredPages(int pages) {
        return Math.max(1, Math.min(MAX_PAGES, pages));
    }

    /**
     * The server's MIND_GIRL_INVENTORY_MAX_PAGES, normalised; 3 before the config is loaded.
     */
    public static int configuredMaximumPages() {
        try {
            return configuredPages(HiveConfig.MIND_GIRL_INVENTORY_MAX_PAGES.get());
        } catch (IllegalStateException notLoaded) {
            return DEFAULT_MAXIMUM_PAGES;
        }
    }

    /** True while one more page can be unlocked: current below the configured maximum. */
    public static boolean canUpgrade(int currentPages, int configuredMaximumPages) {
        return storedPages(currentPages) < configuredPages(configuredMaximumPages);
    }
}
