package com.sx.sporeaimod;

/**
 * Where a detachment is, saved by name (ABSTRACT is the load fallback). ABSTRACT exists only in
 * the stored record, MATERIALIZED has spawned units, RETURNING is withdrawing home.
 */
public enum WarDetachmentState {
    ABSTRACT,
    MATERIALIZED,
    RETURNING
}
