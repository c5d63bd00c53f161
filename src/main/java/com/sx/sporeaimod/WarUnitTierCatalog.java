package com.sx.sporeaimod;

import java.util.Map;

/**
 * Military tier of each deployable Spore unit, following the bestiary tiers: infected (TIER_1),
 * evolved (TIER_2), hyper evolved (TIER_3), experiments and combat abnormals (TIER_4) and
 * calamities (TIER_5).
 */
public final class WarUnitTierCatalog {
    /** Units outside the infected prefix and the evolved default. Canonical ids. */
    private static final Map<String, WarMilitaryTier> TIERS = Map.ofEntries(
            Map.entry("spore:hvindicator", WarMilitaryTier.TIER_3),
            Map.entry("spore:hevoker", WarMilitaryTier.TIER_3),
            Map.entry("spore:brot", WarMilitaryTier.TIER_3),
            Map.entry("spore:jagd", WarMilitaryTier.TIER_3),
            Map.entry("spore:hollen", WarMilitaryTier.TIER_3),
            Map.entry("spore:grober", WarMilitaryTier.TIER_3),
            Map.entry("spore:nuclea", WarMilitaryTier.TIER_3),
            Map.entry("spore:thorn", WarMilitaryTier.TIER_3),
            Map.entry("spore:busser", WarMilitaryTier.TIER_3),
            Map.entry("spore:gastgaber", WarMilitaryTier.TIER_4),
            Map.entry("spore:biobloob", WarMilitaryTier.TIER_4),
            Map.entry("spore:umagi", WarMilitaryTier.TIER_4),
            Map.entry("spore:verva", WarMilitaryTier.TIER_4),
            Map.entry("spore:sieger", WarMilitaryTier.TIER_5),
            Map.entry("spore:gazenbreacher", WarMilitaryTier.TIER_5),
            Map.entry("spore:hohlfresser", WarMilitaryTier.TIER_5),
            Map.entry("spore:hindenburg", WarMilitaryTier.TIER_5),
            Map.entry("spore:kraken", WarMilitaryTier.TIER_5),
            Map.entry("spore:howitzer", WarMilitaryTier.TIER_5),
            Map.entry("spore:verfall", WarMilitaryTier.TIER_5),
            Map.entry("spore:stahl", WarMilitaryTier.TIER_5),
            Map.entry("spore:leviathan", WarMilitaryTier.TIER_5)
    );

    private WarUnitTierCatalog() {
    }

    /**
     * Never null. Null, blank and non-deployable ids are NONE; a known calamity is TIER_5; an
     * "spore:inf_" unit is TIER_1; a deployable unit not listed counts as evolved (TIER_2). The
     * tiers are built in, so the tuning does not change them.
     */
    public static WarMilitaryTier tierFor(String unitId, WarTuning tuning) {
        if (unitId == null || unitId.isBlank()) return WarMilitaryTier.NONE;
        String id = SporeUnitCatalog.canonicalizeId(unitId);
        if (CalamityDeploymentService.isKnownCalamityId(id)) return WarMilitaryTier.TIER_5;
        if (!SporeUnitCatalog.isDeployableUnit(id)) return WarMilitaryTier.NONE;
        WarMilitaryTier listed = TIERS.get(id);
        if (listed != null) return listed;
        return id.startsWith("spore:inf_") ? WarMilitaryTier.TIER_1 : WarMilitaryTier.TIER_2;
    }
}
