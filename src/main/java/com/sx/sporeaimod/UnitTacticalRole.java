package com.sx.sporeaimod;

/**
 * Battlefield role of a unit type. Declared from light to heavy: a higher ordinal means a stronger
 * combat role (raid value adds ordinal * 3, landings sort by descending ordinal). Saved by name.
 */
public enum UnitTacticalRole {
    SUPPORT,
    SCOUT,
    RANGED,
    ASSAULT,
    TANK,
    SIEGE
}
