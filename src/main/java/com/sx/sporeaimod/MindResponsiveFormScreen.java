package com.sx.sporeaimod;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A screen built around a form of formWidth() x formHeight() pixels that must fit in the window.
 * When the window is smaller than the form, everything is drawn shrunk by one scale (never
 * enlarged), and f_96543_ / f_96544_ hold the window's size in those scaled pixels, so the form,
 * placed by the subclass from them, still fits. Mouse input is scaled the same way.
 */
public abstract class MindResponsiveFormScreen extends Screen {
    private float scale = 1.0F;

    protected MindResponsiveFormScreen(Component title) {
        super(title);
    }

    protected abstract int formWidth();

    protected abstract int formHeight();

    /** Adds the form's widgets, placed from f_96543_ and f_96544_. */
    protected abstract void initForm();

    /** Draws the form; it ends by calling renderFormWidgets. */
    protected abstract void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /**
     * Works out the scale, min(1, window / form) on both axes, and the window's size in scaled
     * pixels, then builds the form. For example a 348 x 272 form in a 300 x 200 window gets
     * scale 200 / 272 = 0.735 and a scaled window of 408 x 272.
     */
    @Override
    protected void m_7856_() {
        int windowWidth = f_96541_.m_91268_().m_85445_();
        int windowHeight = f_96541_.m_91268_().m_85446_();
        scale = Math.min(1.0F, Math.min((float) windowWidth / Math.max(1, formWidth()),
                (float) windowHeight / Math.max(1, formHeight())));
        if (!(scale > 0.0F)) scale = 1.0F;
        f_96543_ = Math.round(windowWidth / scale);
        f_96544_ = Math.round(windowHeight / scale);
        initForm();
    }

    /** Draws the background and the form at the scale, with the mouse position in scaled pixels. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280168_().m_85836_();
        try {
            graphics.m_280168_().m_85841_(scale, scale, 1.0F);
            m_280273_(graphics);
            renderForm(graphics, (int) (mouseX / scale), (int) (mouseY / scale), partialTick);
        } finally {
            graphics.m_280168_().m_85849_();
        }
    }

    /** Draws the form's widgets, as Screen's own render does. */
    protected void renderFormWidgets(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return super.m_6375_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        return super.m_6348_(mouseX / scale, mouseY / scale, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return super.m_7979_(mouseX / scale, mouseY / scale, button, dragX / scale, dragY / scale);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return super.m_6050_(mouseX / scale, mouseY / scale, delta);
    }
}
