// Stand-in for YSM (the player model mod), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The player model menu. */
public class O0o0oOO0OOO0O0OooOooOo0o {
    /** The models the menu lists: the whole catalogue, by id. */
    public Map<String, Path> Ooooo0oooO0oooOOOoO0000O() {
        return new LinkedHashMap<>(o0OooO00ooo0OO000O0OoOoO.o0OOooo0o0OO00OoOOOo0o0O());
    }
}
