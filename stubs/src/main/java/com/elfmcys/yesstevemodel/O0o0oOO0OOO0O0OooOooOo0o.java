// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

/**
 * The player model menu: a screen with one button for each model it lists; a click selects that
 * model for the player. Its key opens it while no other screen is open.
 */
public class O0o0oOO0OOO0O0OooOooOo0o extends Screen {
    static final KeyMapping KEY = new KeyMapping("key.yes_steve_model.model_menu", GLFW.GLFW_KEY_Y,
            "key.categories.yes_steve_model");
    private static boolean registered;

    public O0o0oOO0OOO0O0OooOooOo0o() {
        super(Component.m_237113_("Player models"));
    }

    /** Registers the handler of the menu's key, once (the client's start calls it). */
    public static synchronized void register() {
        if (!registered) {
            registered = true;
            MinecraftForge.EVENT_BUS.addListener(O0o0oOO0OOO0O0OooOooOo0o::onClientTick);
        }
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase == TickEvent.Phase.END && KEY.m_90859_() && minecraft.f_91074_ != null
                && minecraft.f_91080_ == null) {
            minecraft.m_91152_(new O0o0oOO0OOO0O0OooOooOo0o());
        }
    }

    /** The models the menu lists: the whole catalogue, by id. */
    public Map<String, Path> Ooooo0oooO0oooOOOoO0000O() {
        return new LinkedHashMap<>(o0OooO00ooo0OO000O0OoOoO.o0OOooo0o0OO00OoOOOo0o0O());
    }

    @Override
    protected void m_7856_() {
        int y = 30;
        for (String model : Ooooo0oooO0oooOOOoO0000O().keySet()) {
            m_142416_(Button.m_253074_(Component.m_237113_(model), button -> select(model))
                    .m_252987_(f_96543_ / 2 - 100, y, 200, 20).m_253136_());
            y += 24;
        }
    }

    private void select(String model) {
        f_96541_.f_91074_.getCapability(O0OooOo0oOOoOoOoOooO000o.Oo0Oo0o00O00Oo0OOoOOoooo)
                .ifPresent(state -> state.Oo0Oo0o00O00Oo0OOoOOoooo(model, null));
    }
}
