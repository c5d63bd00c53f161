package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Spore units minds may summon and deploy: tier, built-in tactical role, terrain traits and
 * the class a unit must have to count in core raids. Ids are canonical ("spore:inf_wanderer",
 * "spore:kraken"); every lookup canonicalizes first, so aliases and case do not matter.
 */
public final class SporeUnitCatalog {
    private static final String BASIC = "com.Harbinger.Spore.Sentities.BasicInfected.";
    private static final String EVOLVED = "com.Harbinger.Spore.Sentities.EvolvedInfected.";
    private static final String HYPER = "com.Harbinger.Spore.Sentities.Hyper.";

    /** Tiers from weakest to strongest; the label is the bestiary tag prefix of the tier. */
    private enum Tier {
        INFECTED("Infected"),
        EVOLVED("Evolved"),
        HYPER_EVOLVED("Hyper Evolved"),
        EXPERIMENT("Experiment"),
        CALAMITY("Calamity");

        private final String label;

        Tier(String label) {
            this.label = label;
        }
    }

    /**
     * What pursuit planning knows of a unit: tier rank (1 = infected ... 5 = calamity), built-in
     * role, whether it fights in water and whether it is fast enough to run a target down.
     */
    public record UnitProfile(int tier, UnitTacticalRole role, boolean aquatic, boolean fast) {
    }

    private record Unit(Tier tier, UnitProfile profile, String raidClass) {
    }

    private static final Map<String, Unit> UNITS = new LinkedHashMap<>();

    static {
        add("inf_human", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedHuman");
        add("inf_villager", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedVillager");
        add("inf_wanderer", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedWanderingTrader");
        add("inf_pillager", Tier.INFECTED, UnitTacticalRole.RANGED, false, false, BASIC + "InfectedPillager");
        add("inf_vindicator", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedVindicator");
        add("inf_evoker", Tier.INFECTED, UnitTacticalRole.SUPPORT, false, false, BASIC + "InfectedEvoker");
        add("inf_witch", Tier.INFECTED, UnitTacticalRole.SUPPORT, false, false, BASIC + "InfectedWitch");
        add("inf_drowned", Tier.INFECTED, UnitTacticalRole.ASSAULT, true, false, BASIC + "InfectedDrowned");
        add("inf_player", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedPlayer");
        add("inf_hazmat", Tier.INFECTED, UnitTacticalRole.ASSAULT, false, false, BASIC + "InfectedHazmat");
        add("inf_contruct", Tier.INFECTED, UnitTacticalRole.TANK, false, false, "");
        add("knight", Tier.EVOLVED, UnitTacticalRole.ASSAULT, false, false, EVOLVED + "Knight");
        add("griefer", Tier.EVOLVED, UnitTacticalRole.ASSAULT, false, false, EVOLVED + "Griefer");
        add("leaper", Tier.EVOLVED, UnitTacticalRole.SCOUT, false, true, EVOLVED + "Leaper");
        add("slasher", Tier.EVOLVED, UnitTacticalRole.ASSAULT, false, false, EVOLVED + "Slasher");
        add("spitter", Tier.EVOLVED, UnitTacticalRole.RANGED, false, false, EVOLVED + "Spitter");
        add("howler", Tier.EVOLVED, UnitTacticalRole.SUPPORT, false, false, EVOLVED + "Howler");
        add("stalker", Tier.EVOLVED, UnitTacticalRole.SCOUT, false, true, EVOLVED + "Stalker");
        add("brute", Tier.EVOLVED, UnitTacticalRole.TANK, false, false, EVOLVED + "Brute");
        add("busser", Tier.EVOLVED, UnitTacticalRole.SCOUT, false, true, "");
        add("braiomil", Tier.EVOLVED, UnitTacticalRole.SUPPORT, false, false, EVOLVED + "Braiomil");
        add("scamper", Tier.EVOLVED, UnitTacticalRole.SCOUT, false, true, EVOLVED + "Scamper");
        add("naiad", Tier.EVOLVED, UnitTacticalRole.ASSAULT, true, false, EVOLVED + "Naiad");
        add("volatile", Tier.EVOLVED, UnitTacticalRole.ASSAULT, false, false, EVOLVED + "Volatile");
        add("hvindicator", Tier.HYPER_EVOLVED, UnitTacticalRole.RANGED, false, false, HYPER + "Hvindicator");
        add("hevoker", Tier.HYPER_EVOLVED, UnitTacticalRole.SUPPORT, false, false, HYPER + "Hevoker");
        add("brot", Tier.HYPER_EVOLVED, UnitTacticalRole.ASSAULT, false, true, HYPER + "Brot");
        add("inquisitor", Tier.HYPER_EVOLVED, UnitTacticalRole.TANK, false, false, HYPER + "Inquisitor");
        add("vanguard", Tier.HYPER_EVOLVED, UnitTacticalRole.TANK, false, false, "");
        add("jagd", Tier.EXPERIMENT, UnitTacticalRole.SCOUT, false, true, "");
        add("hollen", Tier.EXPERIMENT, UnitTacticalRole.SCOUT, false, true, "");
        add("grober", Tier.EXPERIMENT, UnitTacticalRole.TANK, false, false, "");
        add("gastgaber", Tier.EXPERIMENT, UnitTacticalRole.SUPPORT, false, false, "");
        add("biobloob", Tier.EXPERIMENT, UnitTacticalRole.RANGED, false, false, "");
        add("nuclea", Tier.EXPERIMENT, UnitTacticalRole.ASSAULT, true, true, "");
        add("thorn", Tier.EXPERIMENT, UnitTacticalRole.RANGED, false, false, "");
        add("sieger", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, false, "");
        add("howitzer", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, false, "");
        add("stahl", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, false, "");
        add("hohlfresser", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, false, "");
        add("gazenbreacher", Tier.CALAMITY, UnitTacticalRole.SIEGE, true, false, "");
        add("kraken", Tier.CALAMITY, UnitTacticalRole.SIEGE, true, false, "");
        add("leviathan", Tier.CALAMITY, UnitTacticalRole.SIEGE, true, false, "");
        add("hindenburg", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, true, "");
        add("verfall", Tier.CALAMITY, UnitTacticalRole.SIEGE, false, true, "");
    }

    private static final List<String> IDS = List.copyOf(UNITS.keySet());

    private SporeUnitCatalog() {
    }

    private static void add(String path, Tier tier, UnitTacticalRole role, boolean aquatic, boolean fast,
            String raidClass) {
        UNITS.put("spore:" + path, new Unit(tier, new UnitProfile(tier.ordinal() + 1, role, aquatic, fast), raidClass));
    }

    private static Unit unit(String id) {
        return UNITS.get(canonicalizeId(id));
    }

    /** Canonical ids of all deployable units, weakest tier first; the list cannot be changed. */
    public static List<String> deployableUnitIds() {
        return IDS;
    }

    /** Canonicalizes first, so " Spore:Grakensenker " counts; null gives false. */
    public static boolean isDeployableUnit(String id) {
        return unit(id) != null;
    }

    /** Same rule as the bestiary sync, so config lists and the catalogue agree. */
    public static String canonicalizeId(String id) {
        return SporeBestiaryCompatibility.canonicalizeId(id);
    }

    /**
     * Fully-qualified Spore class a unit must have to serve as a core-raid combat unit; "" (never
     * null) for units that may not.
     */
    public static String raidCombatClass(String id) {
        Unit unit = unit(id);
        return unit == null ? "" : unit.raidClass();
    }

    /** The catalogue role before config overrides; ASSAULT for units the catalogue does not know. */
    public static UnitTacticalRole builtInTacticalRoleFor(String unitId) {
        Unit unit = unit(unitId);
        return unit == null ? UnitTacticalRole.ASSAULT : unit.profile().role();
    }

    /** The unit's profile, or null for a unit the catalogue does not know. */
    public static UnitProfile profile(String id) {
        Unit unit = unit(id);
        return unit == null ? null : unit.profile();
    }

    /** Bestiary tag prefix of the unit's tier ("Calamity", ...), or null for an unknown unit. */
    static String tierLabel(String id) {
        Unit unit = unit(id);
        return unit == null ? null : unit.tier().label;
    }

    static boolean isCalamity(String id) {
        Unit unit = unit(id);
        return unit != null && unit.tier() == Tier.CALAMITY;
    }
}
