/*
 * Persists the army census as saved data named spore_ai_army_census, held in the data storage
 * reached through the server's m_129783_ level whichever level is passed in. Observations go to
 * the running baseline scan first and are then applied to the census; each change calls m_77762_
 * and invalidates the raid targets of the affected minds.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindArmyCensusData extends SavedData {
    private MindArmyCensus census = new MindArmyCensus();

    public static MindArmyCensusData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                MindArmyCensusData::load, MindArmyCensusData::new, "spore_ai_army_census");
    }

    public static MindArmyCensusData load(CompoundTag tag) {
        MindArmyCensusData data = new MindArmyCensusData();
        data.census = MindArmyCensus.read(tag);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // The passed tag is ignored and a fresh tag from the census is returned.
        return census.write();
    }

    public void observe(UUID unitId, UUID mindId, UUID detachmentId) {
        MindArmyBaselineRuntime.live(unitId, mindId, detachmentId);
        // The previous owner is read before the update so both the old and the new mind's raid
        // targets are invalidated when a unit changes hands.
        UUID previous = census.ownerOf(unitId);
        if (census.observe(unitId, mindId, detachmentId)) {
            m_77762_();
            WarCoreRaidAutonomy.invalidateTarget(previous);
            WarCoreRaidAutonomy.invalidateTarget(mindId);
        }
    }

    public void remove(UUID unitId, boolean destroyed) {
        // A destruction is reported to a running baseline scan as a null-mind observation.
        if (destroyed) MindArmyBaselineRuntime.live(unitId, null, null);
        UUID previous = census.ownerOf(unitId);
        if (census.remove(unitId, destroyed)) {
            m_77762_();
            WarCoreRaidAutonomy.invalidateTarget(previous);
        }
    }

    void installBaseline(MindArmyCensus indexed) {
        // Replaces the census wholesale with the scanned one and clears every raid target.
        census = indexed;
        m_77762_();
        WarCoreRaidAutonomy.clear();
    }

    void invalidateCoverage() {
        census.certifyBaseline(false);
        WarCoreRaidAutonomy.clear();
    }

    public MindArmyStrength.Snapshot strength(UUID mindId, MultiMindWorldData worldData) {
        // Without world data the strength is zero and its flag false.
        if (worldData == null) return new MindArmyStrength.Snapshot(0, false);
        return MindArmyStrength.measure(mindId, census, worldData.getAllWarCampaigns(),
                worldData.getWarFronts(), worldData.getWarDetachments());
    }

    public int knownCount(UUID mindId) {
        return census.knownCount(mindId);
    }

    public List<MindArmyCensus.Unit> units() {
        return census.units();
    }

    public boolean complete() {
        return census.complete();
    }
}
