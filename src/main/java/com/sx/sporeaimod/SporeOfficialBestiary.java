/*
 * Fills the entity catalogue's profiles from the deployable unit list of SporeUnitCatalog. For
 * each deployable id, mergeInto builds three texts: the display name from NAMES (falling back to
 * the id), the tags from the tier label followed by the role tag and the optional water and speed
 * traits, and a description built from the same traits. Profiles already in the list are matched
 * by canonical id and only their missing fields are filled, so a second merge adds nothing new.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The built-in bestiary of the deployable Spore units: display name, tier-prefixed tags and a
 * short description, merged into the entity catalogue's knowledge base.
 */
public final class SporeOfficialBestiary {
    /**
     * Keyed by the exact ids deployableUnitIds returns, because the lookup is a plain getOrDefault
     * with no canonicalization; a deployable unit without an entry is named by its id.
     * Map.ofEntries rejects duplicate keys when the class loads.
     */
    private static final Map<String, String> NAMES = Map.ofEntries(
            Map.entry("spore:inf_human", "感染人类（Infected Human）"),
            Map.entry("spore:inf_villager", "感染村民（Infected Villager）"),
            Map.entry("spore:inf_wanderer", "感染流浪商人（Infected Wandering Trader）"),
            Map.entry("spore:inf_pillager", "感染掠夺者（Infected Pillager）"),
            Map.entry("spore:inf_vindicator", "感染卫道士（Infected Vindicator）"),
            Map.entry("spore:inf_evoker", "感染唤魔者（Infected Evoker）"),
            Map.entry("spore:inf_witch", "感染女巫（Infected Witch）"),
            Map.entry("spore:inf_drowned", "感染溺尸（Infected Drowned）"),
            Map.entry("spore:inf_player", "感染冒险者（Infected Adventurer）"),
            Map.entry("spore:inf_hazmat", "感染科学家（Infected Scientist）"),
            Map.entry("spore:inf_contruct", "侵染构装体（Infested Construct）"),
            Map.entry("spore:knight", "骑士（Knight）"),
            Map.entry("spore:griefer", "破坏者（Griefer）"),
            Map.entry("spore:leaper", "跃袭者（Leaper）"),
            Map.entry("spore:slasher", "斩击者（Slasher）"),
            Map.entry("spore:spitter", "喷吐者（Spitter）"),
            Map.entry("spore:howler", "嚎叫者（Howler）"),
            Map.entry("spore:stalker", "潜猎者（Stalker）"),
            Map.entry("spore:brute", "蛮兵（Brute）"),
            Map.entry("spore:busser", "菲雷斯（Phayres）"),
            Map.entry("spore:braiomil", "布雷奥米尔（Braiomil）"),
            Map.entry("spore:scamper", "疾行者（Scamper）"),
            Map.entry("spore:naiad", "水妖（Naiad）"),
            Map.entry("spore:volatile", "爆裂者（Volatile）"),
            Map.entry("spore:hvindicator", "掷斧者（Axtwerfer）"),
            Map.entry("spore:hevoker", "巫术师（Hexenmeister）"),
            Map.entry("spore:brot", "面包猫（Brotkatze）"),
            Map.entry("spore:inquisitor", "审判者（Inquisitor）"),
            Map.entry("spore:vanguard", "先锋（Vanguard）"),
            Map.entry("spore:jagd", "猎犬（Jagdhund）"),
            Map.entry("spore:hollen", "地狱犬（Höllenhund）"),
            Map.entry("spore:grober", "格罗伯（Groberfub）"),
            Map.entry("spore:gastgaber", "宿主（Gastgeber）"),
            Map.entry("spore:biobloob", "生物团（Bioblob）"),
            Map.entry("spore:nuclea", "水魔马（Nuckelavee）"),
            Map.entry("spore:thorn", "荆棘（Verdathorn）"),
            Map.entry("spore:sieger", "攻城者（Sieger）"),
            Map.entry("spore:howitzer", "榴弹巨炮（Howitzer）"),
            Map.entry("spore:stahl", "钢铁屠夫（Stahlmörder）"),
            Map.entry("spore:hohlfresser", "噬穴者（Hohlfresser）"),
            Map.entry("spore:gazenbreacher", "破浪者（Gazenbreacher）"),
            Map.entry("spore:kraken", "海妖（Grakensenker）"),
            Map.entry("spore:leviathan", "利维坦（Leviathan）"),
            Map.entry("spore:hindenburg", "兴登堡（Hindenburg）"),
            Map.entry("spore:verfall", "朽翼魔（Verfalldrache）"));

    /**
     * The role tag opens every traits string, so it is also the first tag after the tier label.
     */
    private static final Map<UnitTacticalRole, String> ROLE_TAGS = Map.of(
            UnitTacticalRole.SUPPORT, "支援",
            UnitTacticalRole.SCOUT, "侦察",
            UnitTacticalRole.RANGED, "远程",
            UnitTacticalRole.ASSAULT, "近战",
            UnitTacticalRole.TANK, "重装",
            UnitTacticalRole.SIEGE, "攻城");

    private SporeOfficialBestiary() {
    }

    /**
     * Appends an entry for every deployable unit no profile has yet (ids compared after
     * canonicalization) and fills the null name, tags or description of profiles that have one.
     * Never removes entries; a null list is ignored.
     */
    public static void mergeInto(List<SporeEntityCatalog.SporeUnitProfile> target) {
        if (target == null) {
            return;
        }
        // Indexes the profiles by canonical id, so an alias or a differently cased id still
        // matches its unit; putIfAbsent keeps the first of two profiles that canonicalize alike,
        // and only that one gets filled below.
        Map<String, SporeEntityCatalog.SporeUnitProfile> existing = new HashMap<>();
        for (SporeEntityCatalog.SporeUnitProfile profile : target) {
            if (profile != null && profile.id != null) {
                existing.putIfAbsent(SporeUnitCatalog.canonicalizeId(profile.id), profile);
            }
        }
        // Catalogue order, weakest tier first, so new profiles are appended after the scanned ones
        // in that order.
        for (String id : SporeUnitCatalog.deployableUnitIds()) {
            SporeUnitCatalog.UnitProfile unit = SporeUnitCatalog.profile(id);
            // Trace for "spore:kraken": role SIEGE gives "攻城", aquatic adds "/水栖", and not being
            // fast adds nothing, so traits is "攻城/水栖"; a unit that is both aquatic and fast gets
            // both suffixes, water first.
            String traits = ROLE_TAGS.get(unit.role()) + (unit.aquatic() ? "/水栖" : "") + (unit.fast() ? "/机动" : "");
            String name = NAMES.getOrDefault(id, id);
            // With the Calamity tier label the kraken's tags become "Calamity/攻城/水栖", the
            // tier-first form the catalogue's profile comment describes.
            String tags = SporeUnitCatalog.tierLabel(id) + "/" + traits;
            // The slashes become enumeration commas, so "攻城/水栖" is listed as "攻城、水栖", and the id
            // is written out at the end.
            String description = "图鉴：" + traits.replace('/', '、') + "。官方 ID 为 " + id + "。";
            SporeEntityCatalog.SporeUnitProfile profile = existing.get(id);
            if (profile == null) {
                target.add(new SporeEntityCatalog.SporeUnitProfile(id, name, tags, description));
                continue;
            }
            // Only null fields are filled; a name, tags or description already set, by the scan or
            // an earlier merge, is left as it is.
            if (profile.name == null) profile.name = name;
            if (profile.tags == null) profile.tags = tags;
            if (profile.description == null) profile.description = description;
        }
    }
}
