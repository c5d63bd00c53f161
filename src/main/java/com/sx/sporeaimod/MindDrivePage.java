package com.sx.sporeaimod;

/**
 * One page of a list: its index, the first row (inclusive) and the row after the last (exclusive),
 * and the page count.
 */
public record MindDrivePage(int index, int start, int end, int pages) {
    /**
     * The page for a requested index: at least one row per page and at least one page; the index
     * is clamped into 0..pages-1. For example 11 items at 5 rows, index 7, give page 2 with rows
     * 10 to 11 of 3 pages; 0 items give page 0, rows 0 to 0, 1 page.
     */
    public static MindDrivePage of(int totalItems, int requestedIndex, int rowsPerPage) {
        int rows = Math.max(1, rowsPerPage);
        int total = Math.max(0, totalItems);
        int pages = total == 0 ? 1 : (total - 1) / rows + 1;
        int index = Math.max(0, Math.min(pages - 1, requestedIndex));
        int start = index * rows;
        return new MindDrivePage(index, start, start + Math.min(rows, total - start), pages);
    }
}
