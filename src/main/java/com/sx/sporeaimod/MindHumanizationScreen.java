/*
 * Client panel for one mind body, identified by entity id and UUID, that asks the server for a
 * Snapshot when it opens and again every 20 ticks. It draws that snapshot's stage, three goal
 * rows, price, message and timers. Incoming snapshots arrive through receive, which stores them
 * and recomputes which buttons are active, and clicks send Request actions back. Buttons are
 * created once at fixed offsets from the centred panel, so later updates only toggle their active
 * flag and relabel the begin button.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Fixed-layout per-mind humanization panel.  Every label and button has a stable
 * position; only enabled state and explanatory text change.
 */
public final class MindHumanizationScreen extends Screen {
    private final int entityId; private final UUID bodyUuid;
    /**
     * Null until the first matching snapshot arrives; drawing shows the loading line and button
     * logic treats it as stage LOCKED.
     */
    private MindHumanizationPayloads.Snapshot snapshot;
    private FungalButton talk, begin, keep; private int ticks;

    public MindHumanizationScreen(int entityId, UUID bodyUuid) {
        super(Component.m_237115_("spore_ai.humanization.title"));
        this.entityId = entityId; this.bodyUuid = bodyUuid;
    }

    /**
     * Snapshots are dropped when another screen is open or when they name a different entity id or
     * body UUID, so a late reply for another body cannot overwrite this panel.
     */
    public static void receive(MindHumanizationPayloads.Snapshot snapshot) {
        if (Minecraft.m_91087_().f_91080_ instanceof MindHumanizationScreen screen
                && screen.entityId == snapshot.entityId()
                && screen.bodyUuid.equals(snapshot.bodyUuid())) {
            screen.snapshot = snapshot;
            screen.updateButtons();
        }
    }

    // Actions: 0 = refresh, 1 = conversation, 2 = begin, 3 = keep.
    private void send(int action) {
        PacketDistributor.sendToServer(
                new MindHumanizationPayloads.Request(entityId, bodyUuid, action));
    }

    @Override protected void m_7856_() {
        // The panel origin is the screen centre minus 150 across and minus 108 down, clamped to at
        // least 8 from the top; the render method repeats this formula, so both must change
        // together.
        int x = f_96543_ / 2 - 150, y = Math.max(8, f_96544_ / 2 - 108);
        talk = m_142416_(new FungalButton(x, y + 142, 96, 20,
                Component.m_237115_("spore_ai.humanization.conversation"),
                () -> send(1), false));
        begin = m_142416_(new FungalButton(x + 102, y + 142, 96, 20,
                Component.m_237115_("spore_ai.humanization.begin"),
                () -> send(2), true));
        keep = m_142416_(new FungalButton(x, y + 166, 300, 20,
                Component.m_237115_("spore_ai.humanization.keep"),
                () -> send(3), false));
        m_142416_(new FungalButton(x + 204, y + 142, 96, 20,
                Component.m_237115_("gui.done"), this::m_7379_, false));
        // Buttons start from the null snapshot, which leaves all three action buttons inactive
        // until the refresh sent next is answered.
        updateButtons();
        send(0);
    }

    /**
     * Returns a literal Chinese or English string when the selected language string starts with
     * zh_ or en_, and otherwise a translatable component for the key.
     */
    private Component unlockedLabel(String key, String zh, String en) {
        String lang = Minecraft.m_91087_().m_91102_().m_264236_();
        if (lang.startsWith("zh_")) return Component.m_237113_(zh);
        if (lang.startsWith("en_")) return Component.m_237113_(en);
        return Component.m_237115_(key);
    }

    private void updateButtons() {
        // Can be reached from receive before the buttons exist, so it waits until talk has been
        // built.
        if (talk == null) return;
        boolean allowed = snapshot != null && snapshot.allowed();
        String stage = snapshot == null ? "LOCKED" : snapshot.stage();
        boolean firstGrowth = stage.equals("INITIAL_FORM") || stage.equals("ADAPTING")
                || stage.equals("HUMANIZATION_READY");
        boolean stableUnlocked = stage.equals("HUMANOID") || stage.equals("PRIMAL_FORM");
        // Any positive remaining time counts as an active ritual even when the stage string
        // differs, which disables talk and begin.
        boolean ritualActive = stage.equals("HUMANIZING")
                || snapshot != null && snapshot.remainingTicks() > 0L;
        // Example: for stage HUMANIZATION_READY with allowed true and 0 remaining ticks, talk,
        // begin and keep are all active. For HUMANOID only begin and keep are active, and begin is
        // relabelled. A null snapshot reads as LOCKED and disables all three.
        talk.f_93623_ = allowed && firstGrowth && !ritualActive;
        begin.f_93623_ = allowed && !ritualActive
                && (stage.equals("HUMANIZATION_READY") || stableUnlocked);
        keep.f_93623_ = allowed;
        if (stage.equals("HUMANOID")) begin.m_93666_(unlockedLabel(
                "spore_ai.humanization.return_to_primal", "回归原生形态", "Return to primal form"));
        else if (stage.equals("PRIMAL_FORM")) begin.m_93666_(unlockedLabel(
                "spore_ai.humanization.restore_humanoid", "再次塑形", "Restore humanoid form"));
        else begin.m_93666_(Component.m_237115_("spore_ai.humanization.begin"));
    }

    @Override public boolean m_7043_() { return false; }

    @Override public void m_86600_() {
        // Counts calls and sends a refresh on every twentieth, so timers and progress keep
        // updating while the panel stays open.
        if (++ticks % 20 == 0) send(0);
    }

    @Override public void m_280273_(GuiGraphics graphics) {}

    private Component line(String key, Object... args) {
        return Component.m_237110_("spore_ai.humanization." + key, args);
    }

    private Component stageLine(String stage) {
        if (stage.equals("PRIMAL_FORM")) return unlockedLabel(
                "spore_ai.humanization.stage.PRIMAL_FORM", "已解锁原生形态", "Unlocked primal form");
        return line("stage." + stage);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        int x = f_96543_ / 2 - 150, y = Math.max(8, f_96544_ / 2 - 108);
        g.m_280509_(x - 8, y - 6, x + 308, y + 212, 0xe0141712);
        g.m_280509_(x - 8, y - 6, x + 308, y - 3, 0xff8c3d2e);
        g.m_280509_(x - 8, y + 209, x + 308, y + 212, 0xff4c542e);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y, 0xffdca8);
        if (snapshot == null) {
            g.m_280430_(f_96547_, line("loading"), x, y + 22, 0xffffff);
        } else {
            MindHumanizationPayloads.Snapshot s = snapshot;
            g.m_280430_(f_96547_, stageLine(s.stage()), x, y + 20, 0xffffff);
            g.m_280430_(f_96547_, line("communication", s.communication() ? "✓" : "□",
                    s.conversations(), s.requiredConversations()), x, y + 38, 0xffffff);
            // Travel values are cast to int, which truncates, so 12.9 shows as 12.
            g.m_280430_(f_96547_, line("companionship", s.companionship() ? "✓" : "□",
                    (int) s.travel(), (int) s.requiredTravel()), x, y + 54, 0xffffff);
            g.m_280430_(f_96547_, line("crisis", s.crisis() ? "✓" : "□"), x, y + 70, 0xffffff);
            g.m_280430_(f_96547_, line("price", s.cost(), s.seconds()), x, y + 86, 0xffdca8);
            // In the ready stage the generic status message is swapped for the invitation key; any
            // other message string is used directly as a key suffix.
            String info = s.stage().equals("HUMANIZATION_READY") && s.message().equals("status")
                    ? "invitation" : s.message();
            g.m_280554_(f_96547_, line(info), x, y + 102, 300, 0xccbbdd);
            // Ticks are rounded up to whole seconds: 21 ticks gives (21+19)/20 = 2, 20 gives 1,
            // and 0 gives 0.
            g.m_280430_(f_96547_, line("timers", (s.waitTicks() + 19) / 20,
                    (s.remainingTicks() + 19) / 20), x, y + 190, 0xaaaaaa);
        }
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * Custom-drawn button with three looks: inactive, hovered while active, and idle. The primary
     * flag selects a separate idle and hover fill and a separate idle border.
     */
    private static final class FungalButton extends AbstractButton {
        private final Runnable action; private final boolean primary;
        private FungalButton(int x, int y, int width, int height, Component label,
                             Runnable action, boolean primary) {
            super(x, y, width, height, label);
            this.action = action; this.primary = primary;
        }
        /**
         * Clicks run the action only while the active flag is set, so this panel sends no action
         * for a disabled button.
         */
        @Override public void m_5691_() { if (f_93623_) action.run(); }
        @Override protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float pt) {
            // Hover highlighting applies only to active buttons.
            boolean hover = m_198029_() && f_93623_;
            int fill = !f_93623_ ? 0xaa24251f
                    : hover ? (primary ? 0xee6e352a : 0xdd555e35)
                    : (primary ? 0xdd4d2922 : 0xcc343923);
            int border = !f_93623_ ? 0xff56564b
                    : hover ? 0xffe0a174
                    : (primary ? 0xff9b4e3b : 0xff747f49);
            // Fills the whole rectangle, then overlays one-pixel strips along the top, bottom,
            // left and right edges.
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, fill);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            // The label is centred horizontally; (height - 8) / 2 gives a top offset of 6 for the
            // 20-pixel buttons used here.
            g.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                    m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2,
                    f_93623_ ? 0xffe8dcc2 : 0xff858578);
        }
        @Override protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
