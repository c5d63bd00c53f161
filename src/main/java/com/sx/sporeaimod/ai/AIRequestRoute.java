package com.sx.sporeaimod.ai;

/**
 * The kind of an AI request, used to shape the prompt and to account tokens. The declaration order
 * is the wire ordinal of token usage entries; keep new constants at the end.
 */
public enum AIRequestRoute {
    /** Plain conversation: the mind only talks. */
    DIALOGUE,
    /** A wish or command: the mind may deploy units or a calamity. */
    ACTION,
    /** The metamorphosis storyline, answered through the override prompt. */
    META,
    /** The mind speaks on its own about something that just happened. */
    EVENT,
    /** Approval of a native calamity cultivation. */
    CULTIVATION,
    /** A war strategy decision of a mind in a campaign. */
    WAR_STRATEGY
}
