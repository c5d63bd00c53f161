package com.sx.sporeaimod.ai;

/**
 * What a routed request lets the model do beyond talking. The prompt offers, and the reply is
 * acted on, only for the capabilities of its route.
 */
public enum AIActionCapability {
    /** Deploy the hive's units (SCOUT, STALK, TAUNT, REINFORCE, ASSAULT). */
    HIVE_ACTION,
    /** Grant a wished calamity. */
    WISH_CALAMITY,
    /** Answer the metamorphosis question (meta_decision). */
    META_DECISION,
    /** The player asks the mind to stand down in a conflict with another mind. */
    CEASEFIRE
}
