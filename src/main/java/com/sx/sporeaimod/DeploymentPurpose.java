package com.sx.sporeaimod;

/**
 * Why a unit or calamity is deployed. It selects the cooldown (personal or war) and the policy
 * that applies.
 */
public enum DeploymentPurpose {
    /** For the mind itself or its favoured player; uses the personal calamity cooldown. */
    PERSONAL,
    /** For a war campaign; uses the war calamity cooldown. */
    WAR
}
