package com.sx.sporeaimod;

import java.util.Objects;

/**
 * The crank direction chosen on the behaviour screen. It is held locally and sent only as the
 * backwards flag of Start; reconcile lets it follow the server.
 */
public final class MindCrankDirectionSelection {
    private boolean backwards;
    private boolean reconciled;
    private Long primaryPosKey;

    public void toggle() {
        backwards = !backwards;
    }

    public boolean backwards() {
        return backwards;
    }

    /**
     * While the server reports a running task its direction is adopted. When the primary crank
     * changes (to or from none as well) the choice restarts from the server's flag. Otherwise the
     * local toggle is kept.
     */
    public void reconcile(Long primaryPosKey, boolean serverBackwards, boolean working) {
        boolean primaryChanged = !reconciled || !Objects.equals(this.primaryPosKey, primaryPosKey);
        reconciled = true;
        this.primaryPosKey = primaryPosKey;
        if (working || primaryChanged) {
            backwards = serverBackwards;
        }
    }
}
