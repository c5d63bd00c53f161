/*
 * Checks the rules for unit ids, unit prices and tactical roles. It checks how alias ids
 * canonicalize, which ids count as calamities or deployable units, and how unit costs and role
 * overrides parse from config lists. Only the cost test starts a game, and it restores the cost
 * list before that game closes.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Id canonicalization, unit prices and tactical-role overrides that deployments, the summon whitelist sync and the war rest on. */
class UnitCatalogRulesTest {
    @Test
    void aliasesCanonicalizeToTheRegistryIds() {
        // Canonicalizing trims, lowercases and maps alias names, so " Spore:Verfalldrache "
        // becomes "spore:verfall"; a null id gives an empty string.
        assertEquals("spore:verfall", SporeBestiaryCompatibility.canonicalizeId(" Spore:Verfalldrache "));
        assertEquals("spore:inf_contruct", SporeBestiaryCompatibility.canonicalizeId("spore:inf_construct"));
        assertEquals("spore:kraken", SporeBestiaryCompatibility.canonicalizeId("SPORE:GRAKENSENKER"));
        assertEquals("spore:inf_wanderer", SporeBestiaryCompatibility.canonicalizeId("spore:inf_wandering_trader"));
        assertEquals("minecraft:zombie", SporeBestiaryCompatibility.canonicalizeId(" Minecraft:Zombie"));
        assertEquals("", SporeBestiaryCompatibility.canonicalizeId(null));
        assertTrue(SporeUnitCatalog.isCalamity("spore:stahlmorder"));
        assertFalse(SporeUnitCatalog.isCalamity("spore:knight"));
        assertFalse(SporeUnitCatalog.isDeployableUnit("spore:proto"));
    }

    @Test
    void unitCostTakesTheLastValidEntryOfTheCanonicalId() {
        try (TestGame game = TestGame.start()) {
            List<? extends String> before = HiveConfig.UNIT_BASE_COSTS.get();
            int fallback = HiveConfig.DEFAULT_UNIT_BASE_COST.get();
            try {
                // Trace for the knight: "250" is read first, then "Spore:Knight = 300 "
                // canonicalizes to the same id and replaces it. "abc" and "0" are not valid, so
                // 300 stays. "spore:stahlmorder" canonicalizes to spore:stahl, so that lookup
                // finds 700. "=5" has no id, and sieger's -5 is dropped, so sieger gets the
                // default.
                HiveConfig.UNIT_BASE_COSTS.set(Arrays.asList("spore:knight=250", "Spore:Knight = 300 ",
                        "spore:knight=abc", "spore:knight=0", "spore:stahlmorder=700", "=5", "spore:sieger=-5"));
                assertEquals(300, UnitNutrientCostService.cost("spore:knight"));
                assertEquals(700, UnitNutrientCostService.cost("spore:stahl"));
                assertEquals(fallback, UnitNutrientCostService.cost("spore:sieger"), "a non-positive cost is left out");
                assertEquals(fallback, UnitNutrientCostService.cost("spore:leaper"));
                assertEquals(0, UnitNutrientCostService.cost(" "));
            } finally {
                // Only the cost list is changed, so only it is put back; the default cost is only
                // read.
                HiveConfig.UNIT_BASE_COSTS.set(before);
            }
        }
    }

    @Test
    void roleOverridesParseLeniently() {
        // Trace: stahlmorder maps to spore:stahl as SCOUT. "bogus", "no separator", "=SIEGE" and
        // null are skipped. The knight's TANK, then " support " (trimmed, case ignored), leaves
        // SUPPORT, because the last valid entry wins.
        List<String> raw = Arrays.asList("spore:stahlmorder=scout", "spore:knight=bogus", "no separator",
                "spore:knight=TANK", " spore:knight = support ", "=SIEGE", null);
        Map<String, UnitTacticalRole> overrides = UnitTacticalRoleResolver.configuredOverrides(raw);
        assertEquals(Map.of("spore:stahl", UnitTacticalRole.SCOUT, "spore:knight", UnitTacticalRole.SUPPORT), overrides);
        assertEquals(UnitTacticalRole.SCOUT, UnitTacticalRoleResolver.effectiveRole("SPORE:STAHL", raw));
        // Sieger has no override here, so SIEGE is its own role, not one from the list.
        assertEquals(UnitTacticalRole.SIEGE, UnitTacticalRoleResolver.effectiveRole("spore:sieger", raw));
        assertEquals(UnitTacticalRole.ASSAULT, UnitTacticalRoleResolver.effectiveRole("spore:unknown", null));
        // Serializing the parsed map and parsing it again must give the same map.
        assertEquals(overrides, UnitTacticalRoleResolver.configuredOverrides(
                UnitTacticalRoleResolver.serializeOverrides(overrides)));
    }
}
