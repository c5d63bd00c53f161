// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import net.minecraft.world.entity.player.Player;

/**
 * A player's model state (the value of the capability O0OooOo0oOOoOoOoOooO000o): the selected
 * model, whether it is ready and loaded (refreshed from the player and the model catalogue), and
 * the extra animation playing on it, which runs {@link #EXTRA_TICKS} of the player's ticks before
 * its stage is stopped (it stays "playing" until stopped). A disposed state is never ready again.
 */
public class o0OOO0o0o0OOo000oO00o00O {
    static final int EXTRA_TICKS = 20;

    private final Player player;
    private String model = "";
    private boolean ready;
    private boolean loaded;
    private boolean disposed;
    private String extra = "";
    private boolean extraPlaying;
    private int extraStart;

    public o0OOO0o0o0OOo000oO00o00O(Player player) {
        this.player = player;
    }

    /** Selects a model by id; the texture is the model's own when null. Not ready until refreshed. */
    public void Oo0Oo0o00O00Oo0OOoOOoooo(String modelId, String texture) {
        model = modelId == null ? "" : modelId;
        ready = false;
        loaded = false;
    }

    /** Ready: a model is selected and the state was refreshed since. */
    public boolean o0ooooOo0o000OOo0oO00OoO() {
        return ready;
    }

    /** Refreshes from the player: ready unless disposed or nothing selected; loaded while the catalogue holds the model. */
    public void oOo0o0000OOOO0OooooO00oo() {
        ready = !disposed && !model.isEmpty() && player != null;
        loaded = ready && o0OooO00ooo0OO000O0OoOoO.o0OOooo0o0OO00OoOOOo0o0O().containsKey(model);
    }

    /** Loaded: the selected model's files were found at the last refresh. */
    public boolean oOOo0Ooo0oOoo0O0OOOOo0oo() {
        return loaded;
    }

    /** Plays the named extra animation from the player's current tick. */
    public void oo0OoO00oOoo000O0000o0oo(String name) {
        extra = name;
        extraPlaying = true;
        extraStart = player.f_19797_;
    }

    /** Stops the extra animation. */
    public void oo00O0OoO0o00000O0o000oo() {
        extra = "";
        extraPlaying = false;
    }

    public boolean O0OooOo0oOOoOoOoOooO000o() {
        return extraPlaying;
    }

    /** The extra animation's name, "" when none. */
    public String OOOoOOo0oO00O0OoOO0oO00O() {
        return extra;
    }

    /** The stage of the named controller: only the extra controller runs, while its animation has ticks left. */
    public Stage Oo00o0OooOOo0ooOoo0oO0o0(String controller) {
        return o00oOOo0o0ooOo0oO0o00Ooo.Oo0Oo0o00O00Oo0OOoOOoooo.equals(controller) && extraPlaying
                && player.f_19797_ - extraStart < EXTRA_TICKS ? Stage.RUNNING : Stage.Oo0Oo0o00O00Oo0OOoOOoooo;
    }

    /** Disposes the state: never ready or loaded again. */
    public void Ooo0O0000OO0OOO0o0Oo0oOO() {
        disposed = true;
        ready = false;
        loaded = false;
        extraPlaying = false;
    }

    String model() {
        return model;
    }

    /** A controller's stage; Oo0Oo0o00O00Oo0OOoOOoooo is the stopped one. */
    public enum Stage {
        Oo0Oo0o00O00Oo0OOoOOoooo,
        RUNNING
    }
}
