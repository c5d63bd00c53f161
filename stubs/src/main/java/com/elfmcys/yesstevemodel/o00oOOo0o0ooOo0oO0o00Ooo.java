// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

/** Animation controller names. */
public final class o00oOOo0o0ooOo0oO0o00Ooo {
    /** The extra animation's controller. */
    public static String Oo0Oo0o00O00Oo0OOoOOoooo = "extra";

    private o00oOOo0o0ooOo0oO0o00Ooo() {
    }
}
