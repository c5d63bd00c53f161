package com.sx.sporeaimod.ai;

/**
 * Who may change a mind's AI profile selection. The name is shown to users and sent to clients.
 */
public enum MindAIProfilePermissionMode {
    /** Only operators. */
    OP_ONLY,
    /** Operators and the players on the global editor list. */
    GLOBAL_ALLOWLIST,
    /** Operators and the players granted that one mind. */
    PER_MIND_ALLOWLIST,
    /** Operators and both kinds of grant. */
    HYBRID
}
