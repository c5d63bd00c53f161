/*
 * Pure rules for a mind's recovery fence, persisted under three NBT keys. begin sets the current
 * generation, retire copies current into retired and raises the fence, and permits checks a
 * tumor's generation. Example: begin(G1), then retire, rejects G1 tumors; begin(G2) then permits
 * G2 but still rejects G1.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class MindEmergencyRecoveryFenceRules {
    private MindEmergencyRecoveryFenceRules() {}

    public record State(UUID current, UUID retired, boolean fenced) {}

    public static State read(CompoundTag tag) {
        return new State(
                tag.m_128403_("NativeRecoveryGeneration")
                        ? tag.m_128342_("NativeRecoveryGeneration") : null,
                tag.m_128403_("EmergencyRetiredGeneration")
                        ? tag.m_128342_("EmergencyRetiredGeneration") : null,
                tag.m_128471_("EmergencyRecoveryFenced"));
    }

    /**
     * A null field removes its key, so read returns null rather than an older value.
     */
    public static void write(CompoundTag tag, State state) {
        if (state.current() == null)
            tag.m_128473_("NativeRecoveryGeneration");
        else
            tag.m_128362_("NativeRecoveryGeneration", state.current());
        if (state.retired() == null)
            tag.m_128473_("EmergencyRetiredGeneration");
        else
            tag.m_128362_("EmergencyRetiredGeneration", state.retired());
        tag.m_128379_("EmergencyRecoveryFenced", state.fenced());
    }

    public static State begin(State previous, UUID deadCore) {
        return new State(deadCore, previous.retired(), previous.fenced());
    }

    /**
     * Because retired equals current afterwards, permits rejects every generation until begin
     * supplies a new current.
     */
    public static State retire(State previous) {
        return new State(previous.current(), previous.current(), true);
    }

    public static boolean permits(State state, UUID tumorGeneration) {
        if (!state.fenced())
            return true;
        return tumorGeneration != null
                && tumorGeneration.equals(state.current())
                && !tumorGeneration.equals(state.retired());
    }

    /**
     * A null expected value never matches, so retiring a null generation discards nothing.
     */
    public static boolean sameGeneration(UUID expected, UUID actual) {
        return expected != null && expected.equals(actual);
    }
}
