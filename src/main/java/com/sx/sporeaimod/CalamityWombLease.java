/*
 * Keeps a single womb id per Mind under ManagedCalamityWomb. claim succeeds only when the slot is
 * empty or already holds the same id, so a second womb is refused.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Stores at most one managed womb id in a Mind's state tag. */
public final class CalamityWombLease {
    private CalamityWombLease() {}

    public static UUID read(CompoundTag state) {
        return state != null && state.m_128403_("ManagedCalamityWomb") ? state.m_128342_("ManagedCalamityWomb") : null;
    }

    public static boolean claim(CompoundTag state, UUID wombId) {
        if (state == null || wombId == null) return false;
        UUID existing = read(state);
        if (existing != null) return existing.equals(wombId);
        state.m_128362_("ManagedCalamityWomb", wombId);
        return true;
    }

    public static boolean release(CompoundTag state, UUID wombId, boolean destroyed) {
        // A removal not flagged destroyed, or one for a different id, leaves the lease in place. A
        // null state returns false because read gives null.
        if (!destroyed || wombId == null || !wombId.equals(read(state))) return false;
        state.m_128473_("ManagedCalamityWomb");
        return true;
    }
}
