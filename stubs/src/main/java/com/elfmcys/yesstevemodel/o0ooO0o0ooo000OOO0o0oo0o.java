// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.player.Player;

/**
 * Draws a player with the model its state selects (nothing is rendered in the stand-in): each draw
 * of a loaded model is recorded as "model" or "model/extra animation", the last {@link #KEPT} kept,
 * and noted for the console's draw line with the animation's stage and the player's pose.
 */
public class o0ooO0o0ooo000OOO0o0oo0o {
    static final int KEPT = 64;

    private final Deque<String> drawn = new ArrayDeque<>();

    public o0ooO0o0ooo000OOO0o0oo0o(EntityRendererProvider.Context context) {
    }

    /** Draws the player; a state that is not ready and loaded draws nothing. */
    public void Oo0Oo0o00O00Oo0OOoOOoooo(Player player, float yaw, float partialTick, PoseStack pose,
                                         MultiBufferSource buffers, int packedLight) {
        o0OOO0o0o0OOo000oO00o00O state = player.getCapability(O0OooOo0oOOoOoOoOooO000o.Oo0Oo0o00O00Oo0OOoOOoooo)
                .orElseThrow(() -> new IllegalStateException("no model state on " + player));
        if (!state.o0ooooOo0o000OOo0oO00OoO() || !state.oOOo0Ooo0oOoo0O0OOOOo0oo()) {
            return;
        }
        String extra = state.O0OooOo0oOOoOoOoOooO000o() ? "/" + state.OOOoOOo0oO00O0OoOO0oO00O() : "";
        boolean running = state.Oo00o0OooOOo0ooOoo0oO0o0(o00oOOo0o0ooOo0oO0o00Ooo.Oo0Oo0o00O00Oo0OOoOOoooo)
                == o0OOO0o0o0OOo000oO00o00O.Stage.RUNNING;
        standin.ClientHost.drew("YSM model " + state.model() + (extra.isEmpty() ? ", no animation"
                : ", animation " + extra.substring(1) + (running ? " (running)" : " (stopped)")) + ", pose " + player.m_20089_());
        synchronized (drawn) {
            if (drawn.size() == KEPT) {
                drawn.removeFirst();
            }
            drawn.addLast(state.model() + extra);
        }
    }

    /** What was drawn, oldest first. */
    public List<String> drawn() {
        synchronized (drawn) {
            return List.copyOf(drawn);
        }
    }
}
