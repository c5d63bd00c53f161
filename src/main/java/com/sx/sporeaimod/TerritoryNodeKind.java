package com.sx.sporeaimod;

/**
 * Kind of a territory node. Saved by name, so the constants must not be renamed.
 * CORE is a mind's core and is never capturable; NEST is anchored to a native nest entity;
 * OUTPOST and RESOURCE are placed Mind War Node blocks and are the only transferable kinds.
 */
public enum TerritoryNodeKind {
    CORE,
    NEST,
    OUTPOST,
    RESOURCE
}
