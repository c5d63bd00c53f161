/*
 * Client screen for one mind drive: it lists the Snapshot's candidates in pages, tracks a selected
 * mind and offers refresh, direction, connect and unbind buttons. Each action sends a request and
 * starts a 200-tick countdown that disables every button. The countdown ends when receive applies
 * a reply for the same drive position, or when the tick handler runs it down and marks a timeout.
 * Any state change rebuilds all widgets through m_232761_, so enabled states and labels are
 * recomputed in m_7856_.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindDriveBindingScreen extends Screen {
    /**
     * Latest server state for this drive, replaced by receive when a reply for the same position
     * arrives.
     */
    private MindDriveBindingPayloads.Snapshot snapshot;
    /**
     * Starts at the bound mind; the connect button sends whatever is selected here.
     */
    private UUID selected;
    private int pageIndex;
    /**
     * Nonzero while a request is in flight; every button built during that time is disabled.
     */
    private int pendingTicks;
    /**
     * Set when the countdown expires without a reply, so the status line shows the timeout text.
     */
    private boolean timedOut;
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private MindDrivePage page;

    public MindDriveBindingScreen(MindDriveBindingPayloads.Snapshot snapshot) {
        super(Component.m_237115_("block.spore_ai.mind_resonance_drive"));
        this.snapshot = snapshot;
        this.selected = snapshot.boundMindId();
    }

    public static void receive(MindDriveBindingPayloads.Snapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        if (snapshot.openScreen()) {
            // A snapshot flagged openScreen always builds a fresh screen, dropping any page or
            // selection on the current one.
            client.m_91152_(new MindDriveBindingScreen(snapshot));
        } else if (client.f_91080_ instanceof MindDriveBindingScreen screen && screen.snapshot.drivePos().equals(snapshot.drivePos())) {
            screen.snapshot = snapshot;
            screen.pendingTicks = 0;
            screen.timedOut = false;
            // Clears a selection whose mind is no longer listed, so connect cannot send a mind
            // that vanished.
            if (screen.selected != null && snapshot.candidates().stream().noneMatch(candidate -> candidate.mindId().equals(screen.selected))) {
                screen.selected = null;
            }
            screen.m_232761_();
        }
    }

    private static Component text(String key, Object... args) {
        return Component.m_237110_("screen.spore_ai.mind_drive." + key, args);
    }

    protected void m_7856_() {
        // Width is the screen width less 24, clamped to 180..340, and rows fit 22 px each into the
        // height less 170, clamped to 1..8. Example, 300x300: width 276, rows 130/22 = 5,
        // panelHeight 260, left 12, top 20.
        this.panelWidth = Math.max(180, Math.min(340, this.f_96543_ - 24));
        int rows = Math.max(1, Math.min(8, (this.f_96544_ - 170) / 22));
        this.panelHeight = 150 + rows * 22;
        this.left = (this.f_96543_ - this.panelWidth) / 2;
        this.top = Math.max(4, (this.f_96544_ - this.panelHeight) / 2);
        this.page = MindDrivePage.of(this.snapshot.candidates().size(), this.pageIndex, rows);
        // pageIndex takes the index MindDrivePage settles on, so the < and > buttons step from
        // that value.
        this.pageIndex = this.page.index();

        for (int i = this.page.start(); i < this.page.end(); i++) {
            MindDriveBindingPayloads.Candidate candidate = this.snapshot.candidates().get(i);
            boolean chosen = candidate.mindId().equals(this.selected);
            // Marker for the chosen entry, the name and the first 8 UUID characters; the tooltip
            // carries the full name and UUID.
            String label = (chosen ? "> " : "") + candidate.displayName() + "  #" + candidate.mindId().toString().substring(0, 8);
            Button button = this.m_142416_(Button.m_253074_(Component.m_237113_(this.f_96547_.m_92834_(label, this.panelWidth - 20)), clicked -> {
                        this.selected = candidate.mindId();
                        this.m_232761_();
                    })
                    .m_252987_(this.left, this.top + 70 + (i - this.page.start()) * 22, this.panelWidth, 20)
                    .m_253136_());
            button.f_93623_ = this.pendingTicks == 0;
            button.m_257544_(Tooltip.m_257550_(Component.m_237113_(candidate.displayName() + "\n" + candidate.mindId())));
        }

        int navY = this.top + 72 + rows * 22;
        this.addButton(Component.m_237113_("<"), this.left, navY, 28, () -> {
            this.pageIndex--;
            this.m_232761_();
        }, this.page.index() > 0);
        this.addButton(Component.m_237113_(">"), this.left + this.panelWidth - 28, navY, 28, () -> {
            this.pageIndex++;
            this.m_232761_();
        }, this.page.index() + 1 < this.page.pages());

        // Four action buttons split the width less three 4 px gaps; a 276 px panel gives 66 px
        // each.
        int buttonWidth = (this.panelWidth - 12) / 4;
        int actionY = navY + 24;
        this.addButton(text("refresh"), this.left, actionY, buttonWidth, () -> this.send(new MindDriveBindingPayloads.RefreshRequest(this.snapshot.drivePos())), true);
        this.addButton(this.directionLabel(), this.left + buttonWidth + 4, actionY, buttonWidth, () -> this.send(new MindDriveBindingPayloads.ToggleDirectionRequest(this.snapshot.drivePos())), true);
        // Connect is enabled only when a mind is selected and it differs from the one already
        // bound.
        this.addButton(text("connect"), this.left + (buttonWidth + 4) * 2, actionY, buttonWidth, () -> this.send(new MindDriveBindingPayloads.BindRequest(this.snapshot.drivePos(), this.selected)), this.selected != null && !this.selected.equals(this.snapshot.boundMindId()));
        this.addButton(text("unbind"), this.left + (buttonWidth + 4) * 3, actionY, buttonWidth, () -> this.send(new MindDriveBindingPayloads.UnbindRequest(this.snapshot.drivePos())), this.snapshot.boundMindId() != null);
        this.m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), pressed -> this.m_7379_())
                .m_252987_(this.left + this.panelWidth - 64, actionY + 24, 64, 20)
                .m_253136_());
    }

    private Component directionLabel() {
        return text(this.snapshot.reversed() ? "direction.reverse" : "direction.forward");
    }

    private void addButton(Component label, int x, int y, int buttonWidth, Runnable action, boolean enabled) {
        Button button = this.m_142416_(Button.m_253074_(label, ignored -> action.run())
                .m_252987_(x, y, buttonWidth, 20)
                .m_253136_());
        button.f_93623_ = enabled && this.pendingTicks == 0;
    }

    private void send(CustomPacketPayload request) {
        // Starts the countdown and rebuilds at once so the buttons lock until a reply or timeout.
        this.pendingTicks = 200;
        this.timedOut = false;
        PacketDistributor.sendToServer(request);
        this.m_232761_();
    }

    public void m_86600_() {
        // Counts down only while pending; reaching zero here, rather than by a reply resetting it,
        // marks a timeout and rebuilds so buttons unlock.
        if (this.pendingTicks > 0 && --this.pendingTicks == 0) {
            this.timedOut = true;
            this.m_232761_();
        }
    }

    /**
     * Empty body; the panel fill in m_88315_ is the only backdrop this class draws.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(this.left - 8, this.top - 8, this.left + this.panelWidth + 8, this.top + this.panelHeight + 4, 0xEF191C18);
        graphics.m_280509_(this.left - 8, this.top - 8, this.left + this.panelWidth + 8, this.top - 5, 0xFF9E7750);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, this.top, 0xFFE3C995);
        // Name comes from the candidate list; if the bound mind is not listed, the first 8 UUID
        // characters are shown instead.
        String bound = this.snapshot.boundMindId() == null
                ? text("unbound").getString()
                : this.snapshot.candidates().stream()
                .filter(c -> c.mindId().equals(this.snapshot.boundMindId()))
                .map(MindDriveBindingPayloads.Candidate::displayName)
                .findFirst()
                .orElse("#" + this.snapshot.boundMindId().toString().substring(0, 8));
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(text("bound", bound).getString(), this.panelWidth), this.left, this.top + 18, 0xFFDFD8C2);
        // Precedence is waiting, then timeout, then the server result's key; the colour differs
        // for anything other than SUCCESS or after a timeout.
        Component result = this.pendingTicks > 0
                ? text("waiting")
                : this.timedOut
                ? text("timeout")
                : text("result." + this.snapshot.result().toLowerCase(Locale.ROOT));
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(result.getString(), this.panelWidth), this.left, this.top + 32, this.timedOut || !"SUCCESS".equals(this.snapshot.result()) ? 0xFFED9B84 : 0xFFA8B899);
        graphics.m_280488_(this.f_96547_, this.f_96547_.m_92834_(text("hint").getString(), this.panelWidth), this.left, this.top + 48, 0xFFAAA797);
        if (this.snapshot.candidates().isEmpty()) {
            graphics.m_280653_(this.f_96547_, text("empty"), this.f_96543_ / 2, this.top + 76, 0xFFAAA797);
        }
        // The page number is shown one-based, along with the page count and the total candidates.
        graphics.m_280653_(this.f_96547_, text("page", this.page.index() + 1, this.page.pages(), this.snapshot.candidates().size()), this.f_96543_ / 2, this.top + this.panelHeight - 74, 0xFFAAA797);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public boolean m_7043_() {
        return false;
    }
}
