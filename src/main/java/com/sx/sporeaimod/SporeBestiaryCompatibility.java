/*
 * Normalizes a list of unit profiles and keeps the summon whitelist config in step with it.
 * normalize rewrites each profile id to its canonical form and appends a profile for spore:verfall
 * when that entity is registered but missing. It then stages every registered id whose tags begin
 * with a combat tier into the shared SUMMON_UPDATE. Once the server has started, the staged ids
 * are applied to HiveConfig.ALLOWED_SUMMONS at server start and at the end of every server tick,
 * until the server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeBestiaryCompatibility {
    /**
     * Shared between normalize, which stages ids, and the server handlers, which apply them to the
     * config.
     */
    private static final SporeSummonWhitelistUpdate SUMMON_UPDATE = new SporeSummonWhitelistUpdate();
    /**
     * Set by the start and stop handlers and read on every tick, so ticks before start or after
     * stop do nothing.
     */
    private static volatile boolean serverStarted;

    private SporeBestiaryCompatibility() {
    }

    /**
     * Mutates the given list in place, and a null list is ignored. Ids must be canonical before
     * the duplicate set is built, so an alias such as spore:verfalldrache already counts as
     * spore:verfall and does not cause a second verfall profile.
     */
    public static void normalize(List<SporeEntityCatalog.SporeUnitProfile> target) {
        if (target == null) {
            return;
        }
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile != null && profile.id != null && !profile.id.isBlank()) {
                profile.id = canonicalizeId(profile.id);
            }
        }

        Set<String> existing = new HashSet<>();
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile != null && profile.id != null) {
                existing.add(profile.id.toLowerCase(Locale.ROOT));
            }
        }

        // existing.add returns false when the id is already present, so the profile is appended at
        // most once, and only when the entity type exists.
        if (isRegistered("spore:verfall") && existing.add("spore:verfall")) {
            target.add(new SporeEntityCatalog.SporeUnitProfile(
                    "spore:verfall",
                    "朽翼魔（Verfalldrache）",
                    "Calamity/空中/远程/机动/Omega",
                    "官方 Wiki：空中灾厄，主要进行远程攻击，拥有尸焦油、电击和音波三种头部攻击；完整双翼时可以飞行并围绕目标盘旋。官方 ID 为 spore:verfall。"));
        }

        // Collected after the append, so the added verfall profile, tagged "Calamity/...", is
        // staged too.
        List<String> officialSummons = new ArrayList<>();
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile != null && profile.id != null && profile.tags != null
                    && isRegistered(profile.id)
                    && isOfficialDeployableTier(profile.tags)) {
                officialSummons.add(profile.id);
            }
        }
        SUMMON_UPDATE.stage(officialSummons);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        serverStarted = true;
        ensureOfficialCombatSummons();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!serverStarted || event.phase != TickEvent.Phase.END) {
            return;
        }
        ensureOfficialCombatSummons();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        serverStarted = false;
    }

    private static void ensureOfficialCombatSummons() {
        // While the config spec is unloaded or being corrected, ALLOWED_SUMMONS is left alone and
        // the next tick tries again.
        if (!HiveConfig.SPEC.isLoaded() || HiveConfig.SPEC.isCorrecting()) {
            return;
        }
        // The update receives the config getter, the id canonicalizer, a filter keeping only ids
        // that are deployable units and registered entity types, and the config setter.
        SUMMON_UPDATE.apply(HiveConfig.ALLOWED_SUMMONS::get, SporeBestiaryCompatibility::canonicalizeId,
                id -> SporeUnitCatalog.isDeployableUnit(id) && isRegistered(id),
                HiveConfig.ALLOWED_SUMMONS::set);
    }

    /**
     * Prefix test on the lowercased tags with the slash required: "Calamity/..." matches, while a
     * bare "Calamity" does not.
     */
    private static boolean isOfficialDeployableTier(String tags) {
        String t = tags.toLowerCase(Locale.ROOT);
        return t.startsWith("infected/")
                || t.startsWith("evolved/")
                || t.startsWith("hyper evolved/")
                || t.startsWith("experiment/")
                || t.startsWith("combat abnormal/")
                || t.startsWith("calamity/");
    }
    /**
     * Trims and lowercases before matching, so " Spore:Verfalldrache " becomes spore:verfall.
     * Unknown ids come back trimmed and lowercased, and null becomes an empty string.
     */
    public static String canonicalizeId(String id) {
        if (id == null) {
            return "";
        }
        return switch (id.trim().toLowerCase(Locale.ROOT)) {
            case "spore:inf_wandering_trader" -> "spore:inf_wanderer";
            case "spore:inf_adventurer" -> "spore:inf_player";
            case "spore:inf_scientist" -> "spore:inf_hazmat";
            case "spore:brotkatze" -> "spore:brot";
            case "spore:hexenmeister" -> "spore:hevoker";
            case "spore:phayres" -> "spore:busser";
            case "spore:verdathorn" -> "spore:thorn";
            case "spore:jagdhund" -> "spore:jagd";
            case "spore:nuckelavee" -> "spore:nuclea";
            case "spore:hollenhund" -> "spore:hollen";
            case "spore:groberfub" -> "spore:grober";
            case "spore:axtwerfer" -> "spore:hvindicator";
            case "spore:bioblob" -> "spore:biobloob";
            case "spore:gastgeber" -> "spore:gastgaber";
            case "spore:infested_construct", "spore:inf_construct" -> "spore:inf_contruct";
            case "spore:grakensenker" -> "spore:kraken";
            case "spore:stahlmorder" -> "spore:stahl";
            case "spore:verfalldrache" -> "spore:verfall";
            default -> id.trim().toLowerCase(Locale.ROOT);
        };
    }

    private static boolean isRegistered(String id) {
        // A null parse result means the string is not a valid resource location, and the id counts
        // as unregistered.
        ResourceLocation location = ResourceLocation.m_135820_(id);
        return location != null && BuiltInRegistries.f_256780_.m_7804_(location);
    }
}
