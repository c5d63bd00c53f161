/*
 * Fills the hive store and the multi-mind store of a server started in a temporary directory,
 * stops it, starts a new server on the same directory and reads every value back. The values touch
 * each kind of saved state: mind names and points, affection, active and favoured links, body
 * stage and humanization, deaths and native recovery, player memory, permanent death, relations,
 * war campaigns, archives, rebirth times, lineage and territory nodes.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

import standin.Host;

/** What the hive and the multi-mind stores hold comes back after the server is saved and started again. */
class MindWorldPersistenceTest {
    @Test
    void hiveAndMultiMindStateSurviveARestart() throws Exception {
        // Both hosts use this directory, so the second one loads what the first one saved.
        Path dir = Files.createTempDirectory("spore_ai-persist");
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID dead = UUID.randomUUID();
        UUID player = UUID.randomUUID();
        Host host = Host.start(dir);
        host.tick(2);
        ServerLevel level = host.server().m_129783_();
        HiveWorldData hive = HiveWorldData.get(level);
        hive.registerMind(a, "Ayla");
        hive.setMindInfectionPoints(a, 321);
        hive.setStoredAffection(a, player, 123.5D);
        hive.setFavoredPlayer(a, player);
        hive.setActiveMind(player, a);
        hive.setBodyStage(a, MindBodyStage.ADAPTING);
        hive.setHumanizationProgress(a, new MindHumanizationRules.Progress(2, 40L, 12.5D, true, false, true));
        // One proto death; after the restart it reads as a death count of 1 with 2 lives left.
        hive.onProtoDeath(a, 100L);
        hive.beginNativeRecovery(a, UUID.randomUUID(), 150L, new BlockPos(5, 60, -7));
        hive.markTumorRecovery(a);
        hive.registerMind(dead, "Gone");
        hive.markMindPermanentlyDead(dead);
        MultiMindWorldData multi = MultiMindWorldData.get(level);
        // A core attack by a on b at tick 20, applied with the configured conflict tuning, leaves
        // the tension and the major event read back later.
        multi.applyRelationEvent(new MindRelationEvent(MindRelationEvent.Type.CORE_ATTACK, a, b, player, 20L),
                MindConflictTuning.fromConfig());
        multi.getOrCreateRelation(a, b).setJealousyToward(b, a, 7.0D);
        // The campaign is declared by a, and b's exhaustion is set to 40.
        multi.getOrCreateWarCampaign(a, b, a, 30L).setExhaustion(b, 40);
        multi.archiveMind(dead);
        multi.scheduleWorldRebirth(dead, 5000L, "minecraft:overworld", new BlockPos(1, 64, 2));
        multi.recordLineage("minecraft:overworld", new BlockPos(9, 63, 9), a, 1, true);
        // An outpost owned by b with a contesting it at 0.25 capture progress.
        multi.upsertTerritoryNode(new TerritoryNodeRecord(UUID.randomUUID(), b, TerritoryNodeKind.OUTPOST,
                "minecraft:overworld", new BlockPos(3, 64, 3).m_121878_(), 32, true, null, 4, 2, 0.25D, a, 10L, 20L));
        CompoundTag memory = new CompoundTag();
        memory.m_128359_("note", "likes crops");
        hive.setPlayerMemory(a, player, memory);
        // Stopping the host saves the world, which is what the second start reads.
        host.stop();

        Host again = Host.start(dir);
        try {
            ServerLevel reloaded = again.server().m_129783_();
            HiveWorldData hive2 = HiveWorldData.get(reloaded);
            assertEquals("Ayla", hive2.getMindName(a));
            assertEquals(321, hive2.getMindInfectionPoints(a));
            assertEquals(123.5D, hive2.getStoredAffection(a, player, 0.0D));
            assertEquals(player, hive2.getFavoredPlayer(a));
            assertEquals(a, hive2.getActiveMind(player));
            assertEquals(MindBodyStage.ADAPTING, hive2.getBodyStage(a));
            assertEquals(new MindHumanizationRules.Progress(2, 40L, 12.5D, true, false, true), hive2.getHumanizationProgress(a));
            assertEquals(1, hive2.getDeathCount(a));
            assertEquals(2, hive2.getRemainingLives(a));
            assertTrue(hive2.isNativeTumorRecovery(a));
            assertEquals(new BlockPos(5, 60, -7), hive2.getNativeRecoveryOrigin(a));
            assertEquals("likes crops", hive2.getPlayerMemory(a, player).m_128461_("note"));
            assertTrue(hive2.isPermanentlyDead(dead));

            MultiMindWorldData multi2 = MultiMindWorldData.get(reloaded);
            // The relation was created as (a, b) and is looked up as (b, a); it is still found.
            MindRelationRecord relation = multi2.getRelation(b, a);
            assertNotNull(relation);
            // 22.0 is the tension the core-attack event left before the save.
            assertEquals(22.0D, relation.tension(), 1.0E-9);
            assertEquals(7.0D, relation.jealousyToward(b, a), 1.0E-9);
            assertEquals("CORE_ATTACK", relation.majorEvents().get(0).reason());
            assertEquals(40, multi2.getWarCampaign(a, b).exhaustion(b));
            assertEquals(a, multi2.getWarCampaign(a, b).declaringMindId());
            assertTrue(multi2.isArchived(dead));
            assertFalse(multi2.isArchived(a));
            assertEquals(5000L, multi2.getWorldRebirthAt(dead));
            assertEquals(new MultiMindWorldData.LineageRecord("minecraft:overworld", new BlockPos(9, 63, 9), a, 1, true),
                    multi2.getLineage("minecraft:overworld", new BlockPos(9, 63, 9)));
            // The node's id was random and not kept, so it is found again by its kind.
            TerritoryNodeRecord node = multi2.getTerritoryNodes().stream()
                    .filter(n -> n.kind() == TerritoryNodeKind.OUTPOST).findFirst().orElseThrow();
            assertEquals(0.25D, node.captureProgress(), 1.0E-9);
            assertEquals(a, node.contestingMindId());
        } finally {
            again.stop();
        }
    }
}
