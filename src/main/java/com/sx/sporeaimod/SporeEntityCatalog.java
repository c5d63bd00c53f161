package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What the minds know of the Spore mod's entities: one profile per registered "spore" entity type.
 * scan rebuilds the list; SporeEntityCatalogBestiaryMixin then merges the official bestiary into
 * it and normalizes it, which also stages the deployable ids into the summon allow list. Used on
 * the server thread.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeEntityCatalog {
    private static final List<SporeUnitProfile> KNOWLEDGE_BASE = new ArrayList<>();

    private SporeEntityCatalog() {
    }

    /** One entity the minds know. Tags start with the tier ("Calamity/空中/..."); null when unknown. */
    public static class SporeUnitProfile {
        public String id;
        public String name;
        public String tags;
        public String description;

        public SporeUnitProfile(String id, String name, String tags, String description) {
            this.id = id;
            this.name = name;
            this.tags = tags;
            this.description = description;
        }
    }

    /** Scanned before ServerStartedEvent, when the bestiary sync first pushes the staged ids. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        scan();
    }

    /** Rebuilds the knowledge base from the registered "spore" entity types. */
    public static void scan() {
        KNOWLEDGE_BASE.clear();
        for (ResourceLocation id : BuiltInRegistries.f_256780_.m_6566_()) {
            if ("spore".equals(id.m_135827_())) {
                KNOWLEDGE_BASE.add(new SporeUnitProfile(id.toString(), null, null, null));
            }
        }
    }

    /**
     * Maps free text to a known entity id: a full or bare id (aliases allowed), a name, or a text
     * that contains a name (the longest contained name wins). Text that matches nothing is
     * returned trimmed, so the caller can interpret words such as "true" itself; null or blank
     * gives null.
     */
    public static String fuzzyMatchId(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        ensureScanned();
        String query = text.trim().toLowerCase(Locale.ROOT);
        String asId = SporeUnitCatalog.canonicalizeId(query.contains(":") ? query : "spore:" + query);
        for (SporeUnitProfile profile : KNOWLEDGE_BASE) {
            if (profile != null && asId.equals(profile.id)) return profile.id;
        }
        String best = null;
        int bestLength = 0;
        for (SporeUnitProfile profile : KNOWLEDGE_BASE) {
            if (profile == null || profile.id == null || profile.name == null) continue;
            for (String part : profile.name.toLowerCase(Locale.ROOT).split("[（）()]")) {
                part = part.trim();
                if (part.equals(query)) return profile.id;
                if (part.length() >= 2 && part.length() > bestLength && query.contains(part)) {
                    best = profile.id;
                    bestLength = part.length();
                }
            }
        }
        return best != null ? best : text.trim();
    }

    /** The display name of an id such as "spore:sieger", or the id itself when none is known. */
    public static String getLocalizedName(String id) {
        ensureScanned();
        String canonical = SporeUnitCatalog.canonicalizeId(id);
        for (SporeUnitProfile profile : KNOWLEDGE_BASE) {
            if (profile != null && canonical.equals(profile.id) && profile.name != null) {
                return profile.name;
            }
        }
        return id;
    }

    private static void ensureScanned() {
        if (KNOWLEDGE_BASE.isEmpty()) {
            scan();
        }
    }
}
