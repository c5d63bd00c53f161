/*
 * Checks the overview's access and listing rules as plain calls. mayView and mayObserveOpponent
 * decide who sees a mind's own side or its enemy. WarOverviewCampaignRules lists and selects the
 * campaigns a viewer may open. nodeVisibleToMind decides which enemy nodes can be picked as
 * tracking targets.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class WarOverviewRulesTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    private static final UUID C = UUID.randomUUID();
    private static final UUID D = UUID.randomUUID();
    private static final UUID PLAYER = UUID.randomUUID();

    /**
     * Builds an authority acting for a mind, with a favored player and an operator flag; the last
     * two flags are the same in every test.
     */
    private static WarPlayerOrderRules.Authority actingFor(UUID mind, UUID favored, boolean operator) {
        return new WarPlayerOrderRules.Authority(mind, favored, operator, true, false);
    }

    @Test
    void onlyTheCommanderSeesTheOwnSideAndTheOpponentOfItsCampaign() {
        WarCampaignRecord ab = WarCampaignRecord.create(A, B, A, 0L);
        // Viewing is allowed when the favored player is the asking player, or when the asker is an
        // operator even with no favored player. It is refused for another favored player, for a
        // mind other than the acting one, and for a null authority.
        assertTrue(WarOverviewRules.mayView(actingFor(A, PLAYER, false), A, PLAYER));
        assertTrue(WarOverviewRules.mayView(actingFor(A, null, true), A, PLAYER));
        assertFalse(WarOverviewRules.mayView(actingFor(A, UUID.randomUUID(), false), A, PLAYER));
        assertFalse(WarOverviewRules.mayView(actingFor(A, PLAYER, false), B, PLAYER));
        assertFalse(WarOverviewRules.mayView(null, A, PLAYER));
        // A, acting in campaign A–B, may observe B but not itself. C, outside the campaign, may
        // observe neither.
        assertTrue(WarOverviewRules.mayObserveOpponent(actingFor(A, PLAYER, false), B, PLAYER, ab));
        assertFalse(WarOverviewRules.mayObserveOpponent(actingFor(A, PLAYER, false), A, PLAYER, ab));
        assertFalse(WarOverviewRules.mayObserveOpponent(actingFor(C, PLAYER, false), B, PLAYER, ab));
    }

    @Test
    void campaignsAreListedOncePerPairAndOnlyAuthorizedOnesAreSelected() {
        // The third record repeats the A–B pair in reverse order with another start tick. It must
        // not give a second entry.
        List<WarCampaignRecord> campaigns = List.of(WarCampaignRecord.create(A, B, A, 0L),
                WarCampaignRecord.create(C, D, C, 0L), WarCampaignRecord.create(B, A, B, 5L),
                WarCampaignRecord.create(A, C, A, 0L));
        UUID ab = WarStrategyFactRules.campaignIdFor(A, B);
        UUID ac = WarStrategyFactRules.campaignIdFor(A, C);
        List<UUID> own = WarOverviewCampaignRules.authorizedCampaignIds(campaigns, A, actingFor(A, PLAYER, false), PLAYER);
        // Ids are ordered by UUID comparison, so the expected order depends on how the two random
        // ids compare.
        assertEquals(ab.compareTo(ac) < 0 ? List.of(ab, ac) : List.of(ac, ab), own);
        // Viewing the opponent B lists only the campaign against it.
        assertEquals(List.of(ab), WarOverviewCampaignRules.authorizedCampaignIds(campaigns, B,
                actingFor(A, PLAYER, false), PLAYER));
        // A favored player other than the asker sees no campaigns at all.
        assertTrue(WarOverviewCampaignRules.authorizedCampaignIds(campaigns, A,
                actingFor(A, UUID.randomUUID(), false), PLAYER).isEmpty());
        // With no preference the first listed id is chosen, and a listed preference is kept. An
        // unlisted preference, or an empty list, gives null.
        assertEquals(own.get(0), WarOverviewCampaignRules.selectCampaign(own, null));
        assertEquals(own.get(1), WarOverviewCampaignRules.selectCampaign(own, own.get(1)));
        assertNull(WarOverviewCampaignRules.selectCampaign(own, WarStrategyFactRules.campaignIdFor(C, D)));
        assertNull(WarOverviewCampaignRules.selectCampaign(List.of(), null));
    }

    @Test
    void anEnemyNodeIsTrackableOnlyAtAFrontOrWhenItsMindWasSeenLately() {
        // Node C belongs to B. The observation records A seeing B's core at tick 1000.
        TerritoryNodeRecord node = new TerritoryNodeRecord(C, B, TerritoryNodeKind.NEST, "minecraft:overworld", 0L,
                8, true, null, 4, 0, 0.0D, null, 0L, 0L);
        WarObservationRecord seen = new WarObservationRecord(D, A, B, WarObservationKind.CORE, "minecraft:overworld",
                0L, 1.0D, 1000L, 1000L);
        assertFalse(WarPlayerOrderRules.nodeVisibleToMind(node, A, List.of(), 1000L, 6000L, Set.of()));
        assertTrue(WarPlayerOrderRules.nodeVisibleToMind(node, A, List.of(), 1000L, 6000L, Set.of(C)));
        // The sighting at 1000 stays valid through 1000 + 6000 = 7000 and lapses at 7001. Listing
        // C at a front makes the node visible without any sighting. A mind other than the observer
        // gets nothing from the sighting.
        assertTrue(WarPlayerOrderRules.nodeVisibleToMind(node, A, List.of(seen), 7000L, 6000L, Set.of()));
        assertFalse(WarPlayerOrderRules.nodeVisibleToMind(node, A, List.of(seen), 7001L, 6000L, Set.of()));
        assertFalse(WarPlayerOrderRules.nodeVisibleToMind(node, C, List.of(seen), 1000L, 6000L, Set.of()));
    }
}
