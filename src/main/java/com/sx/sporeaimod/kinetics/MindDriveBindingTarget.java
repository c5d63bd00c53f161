package com.sx.sporeaimod.kinetics;

import java.util.UUID;

/**
 * Binding state of a Mind-powered drive: which Mind powers it and whether it turns backwards.
 * Implementations persist both and mark themselves changed.
 */
public interface MindDriveBindingTarget {
    UUID getBoundMindId();

    /** Null unbinds. */
    void setBoundMindId(UUID mindId);

    boolean isReversed();

    void setReversed(boolean reversed);
}
