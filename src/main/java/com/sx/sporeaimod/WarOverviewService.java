/*
 * Assembles the war overview text from saved world data: the viewer's own side of a campaign, what
 * that side has seen of an opponent, and the nodes an order may target. Each public method first
 * resolves the campaign and the opposing mind, and bails out early when that fails. Lines come
 * from the private helpers: raw arguments carry display text and key arguments carry a nested
 * translation key, so translating happens where the lines are shown.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds the war overview lines a player sees for a mind's campaign. Every line is a translation
 * key with arguments (see WarOverviewLine); the lists hold no nulls.
 */
public final class WarOverviewService {
    /** Observations younger than this count as current intelligence (five minutes). */
    private static final long INTEL_WINDOW_TICKS = 6000L;
    /**
     * Cap on the core sightings listed by opponentLines; the newest win.
     */
    private static final int MAX_INTEL_LINES = 4;

    private WarOverviewService() {
    }

    /**
     * The commander's view of the mind's side: mode, opponent, phase and pressure, exhaustion and
     * kills of both sides, own territory and fronts, detachments, the current plan and order, a
     * standing surrender offer and the recent outcomes.
     */
    public static List<WarOverviewLine> lines(ServerPlayer player, UUID campaignId, UUID mindId) {
        // The mode line is added before the campaign lookup, so even the unavailable result
        // carries it.
        List<WarOverviewLine> lines = new ArrayList<>();
        lines.add(WarOverviewRules.modeLine(HiveConfig.ENABLE_WAR_AI_STRATEGY.get()));
        ServerLevel overworld = player.f_8924_.m_129783_();
        MultiMindWorldData state = MultiMindWorldData.get(overworld);
        HiveWorldData hive = HiveWorldData.get(overworld);
        WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
        // opponentOf gives null when mindId is not a side of the campaign, which takes the same
        // exit as a missing campaign.
        UUID opponent = campaign == null || mindId == null ? null : campaign.opponentOf(mindId);
        if (opponent == null) {
            lines.add(line("spore_ai.war_overview.campaign.unavailable"));
            return lines;
        }
        // The level's current tick, passed on to the order and surrender offer lookups.
        long now = overworld.m_46467_();
        lines.add(line("spore_ai.war_overview.campaign", raw(hive.getMindName(opponent))));
        lines.add(phaseLine(campaign));
        lines.add(line("spore_ai.war_overview.exhaustion",
                raw(campaign.exhaustion(mindId)), raw(campaign.exhaustion(opponent))));
        lines.add(line("spore_ai.war_overview.kills",
                raw(campaign.sideCounters(mindId).unitKills()), raw(campaign.sideCounters(opponent).unitKills())));
        // Counts the mind's active nodes across all territory, not only those touching this
        // campaign's fronts.
        int ownNodes = 0;
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node.active() && mindId.equals(node.ownerMindId())) ownNodes++;
        }
        // A front counts when the campaign id derived from its pair of minds equals campaignId.
        int fronts = 0;
        for (WarFrontRecord front : state.getWarFronts()) {
            if (campaignId.equals(WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId()))) fronts++;
        }
        lines.add(line("spore_ai.war_overview.territory", raw(ownNodes), raw(fronts)));
        // Sums over the side's surviving detachments, e.g. two at 30 of 50 and 20 of 40 give 2, 50
        // and 90; destroyed ones add nothing.
        int detachments = 0;
        int strength = 0;
        int maxStrength = 0;
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (!detachment.belongsTo(campaignId, mindId) || detachment.isDestroyed()) continue;
            detachments++;
            strength += detachment.strength();
            maxStrength += detachment.maxStrength();
        }
        lines.add(line("spore_ai.war_overview.detachments", raw(detachments), raw(strength), raw(maxStrength)));
        WarStrategyPlan plan = state.getWarStrategyPlan(campaignId, mindId);
        // The action name becomes a nested key, e.g. a constant FOO_BAR reads
        // spore_ai.war_overview.action.foo_bar; Locale.ROOT keeps the lowercasing independent of
        // the server's default locale.
        lines.add(plan == null ? line("spore_ai.war_overview.plan.none")
                : line("spore_ai.war_overview.plan", key("spore_ai.war_overview.action."
                        + plan.action().name().toLowerCase(Locale.ROOT))));
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(campaignId, mindId, now);
        lines.add(order == null ? line("spore_ai.war_overview.order.none")
                : line("spore_ai.war_overview.order", key("spore_ai.war_overview.order."
                        + order.action().name().toLowerCase(Locale.ROOT))));
        if (state.getWarSurrenderOffer(campaignId, mindId, now) != null) {
            lines.add(line("spore_ai.war_overview.surrender_offered", raw(hive.getMindName(opponent))));
        }
        // Each stored outcome key becomes its own line with no arguments, in the order the world
        // data returns them.
        for (String outcome : state.getRecentWarOverviewOutcomeKeys(campaignId, mindId)) lines.add(line(outcome));
        return lines;
    }

    /**
     * What the viewer's side knows of the opponent mind: the public phase of the campaign and the
     * sightings of its core the viewer's side made in the last five minutes. No plan or order.
     */
    public static List<WarOverviewLine> opponentLines(ServerPlayer player, WarCampaignRecord campaign, UUID mindId) {
        List<WarOverviewLine> lines = new ArrayList<>();
        // Here mindId is the observed mind, so the viewer's side is its opponent.
        UUID viewerSide = campaign == null || mindId == null ? null : campaign.opponentOf(mindId);
        if (viewerSide == null) {
            lines.add(line("spore_ai.war_overview.campaign.unavailable"));
            return lines;
        }
        ServerLevel overworld = player.f_8924_.m_129783_();
        MultiMindWorldData state = MultiMindWorldData.get(overworld);
        long now = overworld.m_46467_();
        lines.add(line("spore_ai.war_overview.opponent", raw(HiveWorldData.get(overworld).getMindName(mindId))));
        lines.add(phaseLine(campaign));
        // Keeps the viewer side's core sightings of this mind aged 0 to 6000 ticks inclusive; one
        // stamped after now has a negative age and is left out. Newest first, at most four.
        List<WarObservationRecord> sightings = state.getWarObservations().stream()
                .filter(observation -> viewerSide.equals(observation.observerMindId())
                        && mindId.equals(observation.subjectMindId())
                        && observation.kind() == WarObservationKind.CORE
                        && now - observation.lastSeenTick() >= 0L
                        && now - observation.lastSeenTick() <= INTEL_WINDOW_TICKS)
                .sorted(Comparator.comparingLong(WarObservationRecord::lastSeenTick).reversed())
                .limit(MAX_INTEL_LINES)
                .toList();
        if (sightings.isEmpty()) lines.add(line("spore_ai.war_overview.intel.none"));
        for (WarObservationRecord sighting : sightings) {
            // Age is shown in whole seconds at 20 ticks each, truncated, e.g. 1250 ticks reads 62.
            BlockPos position = BlockPos.m_122022_(sighting.packedPosition());
            lines.add(line("spore_ai.war_overview.intel.core", raw(sighting.dimension()),
                    raw(position.m_123341_()), raw(position.m_123342_()), raw(position.m_123343_()),
                    raw((now - sighting.lastSeenTick()) / 20L)));
        }
        return lines;
    }

    /**
     * The nodes an order of the mind may name in the campaign: its own and its opponent's, never
     * unowned ones or nodes without an id.
     */
    public static List<TerritoryNodeRecord> orderNodeCandidates(ServerPlayer player, UUID campaignId, UUID mindId) {
        // Missing input gives an empty list rather than the unavailable line.
        if (player == null || player.f_8924_ == null || mindId == null) return List.of();
        MultiMindWorldData state = MultiMindWorldData.get(player.f_8924_.m_129783_());
        WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
        UUID opponent = campaign == null ? null : campaign.opponentOf(mindId);
        if (opponent == null) return List.of();
        // Set.of rejects duplicate elements, so this relies on opponentOf never returning mindId
        // itself.
        Set<UUID> sides = Set.of(mindId, opponent);
        List<TerritoryNodeRecord> candidates = new ArrayList<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            // The active flag is not checked here, so inactive nodes of either side are candidates
            // too.
            if (node != null && node.nodeId() != null && node.ownerMindId() != null && sides.contains(node.ownerMindId())) {
                candidates.add(node);
            }
        }
        return candidates;
    }

    private static WarOverviewLine phaseLine(WarCampaignRecord campaign) {
        // Pressure is printed with no decimals, rounding half up, e.g. 42.5 shows as 43.
        return line("spore_ai.war_overview.phase",
                key("spore_ai.war_overview.phase." + campaign.phase().name().toLowerCase(Locale.ROOT)),
                raw(String.format(Locale.ROOT, "%.0f", campaign.pressure())));
    }

    private static WarOverviewLine line(String key, WarOverviewLine.Arg... args) {
        return new WarOverviewLine(key, List.of(args));
    }

    /**
     * String.valueOf turns null into the text "null", e.g. when getMindName returns null.
     */
    private static WarOverviewLine.Arg raw(Object value) {
        return new WarOverviewLine.Arg(String.valueOf(value), null);
    }

    private static WarOverviewLine.Arg key(String translationKey) {
        // Empty raw text with a key set marks an argument that is itself translated.
        return new WarOverviewLine.Arg("", translationKey);
    }
}
