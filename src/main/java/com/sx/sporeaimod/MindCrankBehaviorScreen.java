/*
 * Client screen for choosing a body's primary behavior and combat mode, and for starting or
 * stopping its crank work. Button clicks send messages to the server at once, while what is
 * displayed comes from cached client snapshots: crank details from MindCrankBehaviorClientState
 * and behavior details from MindBehaviorPayloads, each accepted only when its body UUID matches
 * the one the screen was opened for. Every m_86600_ call re-reads both caches, and every 40th call
 * asks the server for fresh copies of both. updateSnapshot derives which crank buttons are shown
 * and usable from the selected behavior and the snapshot state, and renderForm draws the panel
 * plus a section for the selected behavior.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.EnumMap;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class MindCrankBehaviorScreen extends MindResponsiveFormScreen {
    /**
     * Colours for the panel and its buttons; HEADER_ACCENT is also used for the title text and for
     * the border of a selected button.
     */
    private static final int PANEL_BACKGROUND = 0xFFF3E8DC;
    private static final int SIDEBAR_BACKGROUND = 0xFFE8D6CC;
    private static final int HEADER_ACCENT = 0xFF7B4052;
    private static final int DIVIDER = 0xFFD2B6AF;
    private static final int TEXT_PRIMARY = 0xFF2F2830;
    private static final int TEXT_MUTED = 0xFF6F6268;
    private static final int BUTTON_BACKGROUND = 0xFFE9DDD3;
    private static final int BUTTON_HOVER = 0xFFF5C8D3;
    private static final int BUTTON_SELECTED = 0xFFD8A6B3;
    private static final int BUTTON_DISABLED = 0xFFD1C8C3;

    private final Screen parent;
    private final int entityId;
    private final UUID bodyUuid;
    /**
     * Held locally and changed as soon as a behavior button is clicked; later behavior snapshots
     * for this body replace it.
     */
    private MindPrimaryBehavior selectedBehavior;
    /**
     * Advanced modulo 4 on each click of the combat button and sent to the server; its value also
     * picks the nested label key.
     */
    private int combatMode;
    private final MindCrankDirectionSelection directionSelection = new MindCrankDirectionSelection();
    /**
     * Latest crank snapshot whose body UUID matched; stays null until one arrives, which start and
     * renderForm both check.
     */
    private MindCrankBehaviorPayloads.Snapshot snapshot;
    /**
     * Compared by identity, so the same cached snapshot object is applied only once.
     */
    private MindBehaviorPayloads.Snapshot appliedBehaviorSnapshot;
    private final EnumMap<MindPrimaryBehavior, PanelButton> behaviorButtons = new EnumMap<>(MindPrimaryBehavior.class);
    private PanelButton combatButton;
    private PanelButton startButton;
    private PanelButton stopButton;
    private PanelButton directionButton;
    /**
     * Counts m_86600_ calls to space out server requests.
     */
    private int refreshTicks;

    public MindCrankBehaviorScreen(
            Screen parent,
            int entityId,
            UUID bodyUuid,
            MindPrimaryBehavior selectedBehavior,
            int combatMode) {
        super(Component.m_237115_("gui.spore_ai.behavior.title"));
        this.parent = parent;
        this.entityId = entityId;
        this.bodyUuid = bodyUuid;
        this.selectedBehavior = selectedBehavior == null ? MindPrimaryBehavior.STANDBY : selectedBehavior;
        this.combatMode = combatMode;
    }

    @Override
    protected int formWidth() {
        return 356;
    }

    @Override
    protected int formHeight() {
        return 260;
    }

    @Override
    protected void initForm() {
        // Centres a 340-wide panel; y subtracts half of the 244-pixel panel height but is never
        // below 8, so in a window 200 high it is max(8, 100 - 122) = 8. renderForm repeats this
        // calculation and must stay in step with it.
        int x = this.f_96543_ / 2 - 170;
        int y = Math.max(8, this.f_96544_ / 2 - 122);

        // Behavior buttons are stacked in the sidebar 26 pixels apart, from offset 42 to 146.
        addBehaviorButton(x, y, 42, MindPrimaryBehavior.FOLLOW);
        addBehaviorButton(x, y, 68, MindPrimaryBehavior.STANDBY);
        addBehaviorButton(x, y, 94, MindPrimaryBehavior.CRANK);
        addBehaviorButton(x, y, 120, MindPrimaryBehavior.PLANT);
        addBehaviorButton(x, y, 146, MindPrimaryBehavior.HARVEST);
        combatButton = m_142416_(new PanelButton(x + 10, y + 178, 92, 22, combatLabel(), () -> {
            // Cycle through the four combat modes
            combatMode = (combatMode + 1) % 4;
            PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(entityId, combatMode));
            combatButton.m_93666_(combatLabel());
        }, false));
        // Toggling changes only the local choice and its label; the direction reaches the server
        // only when Start is pressed.
        directionButton = m_142416_(new PanelButton(x + 116, y + 186, 68, 20, directionLabel(), () -> {
            directionSelection.toggle();
            directionButton.m_93666_(directionLabel());
        }, false));
        // The true argument marks Start as selected, which affects only how it is drawn.
        startButton = m_142416_(new PanelButton(x + 190, y + 186, 68, 20,
                Component.m_237115_("gui.spore_ai.behavior.start"), this::start, true));
        stopButton = m_142416_(new PanelButton(x + 264, y + 186, 68, 20,
                Component.m_237115_("gui.spore_ai.behavior.stop"), this::stop, false));
        m_142416_(new PanelButton(x + 240, y + 214, 92, 20,
                Component.m_237115_("gui.spore_ai.behavior.back"), this::back, false));
        // Runs after every button exists, so updateSnapshot can set their flags straight away from
        // any cached snapshot before the request below is answered.
        updateSnapshot();
        updateBehaviorSnapshot();
        request();
    }

    private void addBehaviorButton(int x, int y, int yOffset, MindPrimaryBehavior behavior) {
        PanelButton button = m_142416_(new PanelButton(x + 10, y + yOffset, 92, 22,
                behaviorLabel(behavior), () -> selectBehavior(behavior), behavior == selectedBehavior));
        behaviorButtons.put(behavior, button);
    }

    /**
     * The selection is shown before the server confirms it. The next behavior snapshot received
     * for this body overwrites it. Choosing CRANK requests details immediately instead of waiting
     * for the periodic refresh.
     */
    private void selectBehavior(MindPrimaryBehavior behavior) {
        selectedBehavior = behavior;
        refreshBehaviorButtons();
        PacketDistributor.sendToServer(new MindBehaviorPayloads.SetPrimary(entityId, behavior.networkId()));
        if (behavior == MindPrimaryBehavior.CRANK) {
            request();
        }
    }

    private void refreshBehaviorButtons() {
        behaviorButtons.forEach((behavior, button) -> button.setSelected(behavior == selectedBehavior));
    }

    private void request() {
        PacketDistributor.sendToServer(new MindBehaviorPayloads.Request(entityId));
        // Both the general behavior snapshot and the crank snapshot are requested, since the
        // screen shows data from each.
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Request(entityId));
    }

    private void start() {
        // Start is sent with the primary position from the last matching snapshot and the locally
        // chosen direction; nothing is sent while that position is unknown.
        if (snapshot == null || snapshot.primaryPos() == null) {
            return;
        }
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Start(
                entityId, snapshot.primaryPos(), directionSelection.backwards()));
    }

    private void stop() {
        PacketDistributor.sendToServer(new MindCrankBehaviorPayloads.Stop(entityId));
    }

    private void back() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    /**
     * Checks the cached snapshots on every call; a behavior snapshot is applied once, when it is
     * new. refreshTicks starts at 0 and is pre-incremented, so the first server request goes out
     * on the 40th call, then the 80th, and so on.
     */
    @Override
    public void m_86600_() {
        updateSnapshot();
        updateBehaviorSnapshot();
        if (++refreshTicks % 40 == 0) {
            request();
        }
    }

    private void updateBehaviorSnapshot() {
        MindBehaviorPayloads.Snapshot latest = MindBehaviorPayloads.clientSnapshot(entityId);
        // Entries for the same entity id but another body are ignored, and so is the entry
        // already applied, so it cannot undo a newer selection. An unknown behavior id leaves the
        // selection unchanged.
        if (latest == null || latest == appliedBehaviorSnapshot || !bodyUuid.equals(latest.bodyUuid())) {
            return;
        }
        appliedBehaviorSnapshot = latest;
        MindPrimaryBehavior.fromNetworkId(latest.behaviorId()).ifPresent(behavior -> {
            selectedBehavior = behavior;
            refreshBehaviorButtons();
        });
    }

    private void updateSnapshot() {
        MindCrankBehaviorPayloads.Snapshot latest = MindCrankBehaviorClientState.get(entityId);
        // A snapshot for another body is ignored and the previous one kept. reconcile receives the
        // primary position in its packed long form, or null, together with the server's direction
        // and whether the crank is WORKING.
        if (latest != null && bodyUuid.equals(latest.bodyUuid())) {
            snapshot = latest;
            directionSelection.reconcile(
                    snapshot.primaryPos() == null ? null : Long.valueOf(snapshot.primaryPos().m_121878_()),
                    snapshot.backwards(),
                    "WORKING".equals(snapshot.state()));
        }
        // Until initForm has created the buttons, only the cached snapshot is updated.
        if (startButton == null) {
            return;
        }
        boolean crankSelected = selectedBehavior == MindPrimaryBehavior.CRANK;
        // The three crank buttons share one f_93624_ value: whether CRANK is the selected
        // behavior.
        startButton.f_93624_ = crankSelected;
        stopButton.f_93624_ = crankSelected;
        directionButton.f_93624_ = crankSelected;
        // Start needs AVAILABLE and a primary position, Stop needs WORKING, and the direction
        // button needs a primary position with no work in progress; a WORKING snapshot therefore
        // leaves only Stop usable.
        boolean available = crankSelected && snapshot != null && snapshot.primaryPos() != null
                && "AVAILABLE".equals(snapshot.state());
        boolean working = crankSelected && snapshot != null && "WORKING".equals(snapshot.state());
        startButton.f_93623_ = available;
        stopButton.f_93623_ = working;
        directionButton.f_93623_ = crankSelected && !working && snapshot != null
                && snapshot.primaryPos() != null;
        // The label is refreshed on every call because reconcile may have changed the direction.
        directionButton.m_93666_(directionLabel());
    }

    private Component behaviorLabel(MindPrimaryBehavior behavior) {
        // The key is built from the lower-cased enum name, so HARVEST gives
        // gui.spore_ai.behavior.harvest; Locale.ROOT keeps this independent of the user's locale.
        return Component.m_237115_("gui.spore_ai.behavior." + behavior.name().toLowerCase(Locale.ROOT));
    }

    private Component combatLabel() {
        // The mode number picks a nested key, for example mode 2 gives
        // gui.spore_ai.behavior.combat.2, which becomes an argument of the outer label.
        return Component.m_237110_("gui.spore_ai.behavior.combat", Component.m_237115_(
                "gui.spore_ai.behavior.combat." + combatMode));
    }

    private Component directionLabel() {
        return Component.m_237115_(directionSelection.backwards()
                ? "gui.spore_ai.behavior.reverse"
                : "gui.spore_ai.behavior.forward");
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Must match the origin computed in initForm, or the drawn panel and the buttons would
        // drift apart.
        int x = this.f_96543_ / 2 - 170;
        int y = Math.max(8, this.f_96544_ / 2 - 122);
        // A 340 by 244 panel, a sidebar 108 wide below a 30-pixel header, a 3-pixel accent strip
        // along the top and a 2-pixel divider at the sidebar edge.
        graphics.m_280509_(x, y, x + 340, y + 244, PANEL_BACKGROUND);
        graphics.m_280509_(x, y + 30, x + 108, y + 234, SIDEBAR_BACKGROUND);
        graphics.m_280509_(x, y, x + 340, y + 3, HEADER_ACCENT);
        graphics.m_280509_(x + 108, y + 30, x + 110, y + 234, DIVIDER);
        graphics.m_280653_(this.f_96547_, this.f_96539_, x + 170, y + 11, HEADER_ACCENT);
        graphics.m_280614_(this.f_96547_,
                Component.m_237115_("gui.spore_ai.behavior.list"), x + 12, y + 28, TEXT_MUTED, false);
        int tx = x + 120;
        // The description for the selected behavior wraps at 205 pixels; the sections below are
        // drawn only for CRANK, PLANT and HARVEST.
        graphics.m_280554_(this.f_96547_, Component.m_237115_(
                "gui.spore_ai.behavior.description." + selectedBehavior.name().toLowerCase(Locale.ROOT)),
                tx, y + 36, 205, TEXT_PRIMARY);
        // Until the first matching crank snapshot arrives, CRANK shows a loading line instead of
        // details.
        if (selectedBehavior == MindPrimaryBehavior.CRANK && snapshot == null) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237115_("gui.spore_ai.behavior.loading"), tx, y + 42, TEXT_MUTED, false);
        } else if (selectedBehavior == MindPrimaryBehavior.CRANK) {
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.selected", snapshot.mindName()),
                    tx, y + 54, TEXT_PRIMARY, false);
            // The state string selects both a translation key and, through stateColor, the text
            // colour.
            graphics.m_280614_(this.f_96547_,
                    Component.m_237110_("gui.spore_ai.behavior.state", Component.m_237115_(
                            "gui.spore_ai.behavior.state." + snapshot.state().toLowerCase())),
                    tx, y + 68, stateColor(snapshot.state()), false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "gui.spore_ai.behavior.primary", formatPos(snapshot.primaryPos())),
                    tx, y + 84, TEXT_PRIMARY, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "gui.spore_ai.behavior.anchor", formatPos(snapshot.operatingPos())),
                    tx, y + 98, TEXT_PRIMARY, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "gui.spore_ai.behavior.members", snapshot.members().size()),
                    tx, y + 112, TEXT_PRIMARY, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "gui.spore_ai.behavior.maximum", snapshot.configuredMaximum()),
                    tx, y + 126, TEXT_PRIMARY, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.spore_ai.behavior.capacity",
                            formatCapacity(snapshot.requiredCapacitySU()),
                            formatCapacity(snapshot.currentCapacitySU())),
                    tx, y + 140, TEXT_PRIMARY, false);
            // Only the first two members are listed, 12 pixels apart; with five members, entries 1
            // and 2 are printed and the extra line reports 3 more.
            int memberY = y + 154;
            for (int index = 0; index < snapshot.members().size() && index < 2; index++) {
                graphics.m_280056_(this.f_96547_,
                        (index + 1) + ". " + formatPos(snapshot.members().get(index)),
                        tx + 8, memberY + index * 12, TEXT_MUTED, false);
            }
            if (snapshot.members().size() > 2) {
                graphics.m_280614_(this.f_96547_, Component.m_237110_(
                                "gui.spore_ai.behavior.more_members", snapshot.members().size() - 2),
                        tx + 8, memberY + 24, TEXT_MUTED, false);
            }
        } else if (selectedBehavior == MindPrimaryBehavior.PLANT || selectedBehavior == MindPrimaryBehavior.HARVEST) {
            // Read straight from the cache on each draw rather than through
            // updateBehaviorSnapshot. Anchor and radius fall back to null and 0 unless the body
            // matches, while the state falls back to RESELECT only when there is no snapshot at
            // all.
            MindBehaviorPayloads.Snapshot behaviorSnapshot = MindBehaviorPayloads.clientSnapshot(entityId);
            BlockPos anchor = behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmAnchor() : null;
            int radius = behaviorSnapshot != null && bodyUuid.equals(behaviorSnapshot.bodyUuid())
                    ? behaviorSnapshot.farmRadius() : 0;
            String state = behaviorSnapshot == null ? "RESELECT" : behaviorSnapshot.farmState();
            graphics.m_280614_(this.f_96547_, Component.m_237110_(
                            "gui.spore_ai.behavior.farm.anchor", formatPos(anchor)),
                    tx, y + 62, TEXT_PRIMARY, false);
            graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.spore_ai.behavior.farm.radius", radius),
                    tx, y + 78, TEXT_PRIMARY, false);
            // READY is drawn in the same colour as AVAILABLE; every other farm state uses the
            // INSUFFICIENT_CAPACITY colour.
            graphics.m_280614_(this.f_96547_, Component.m_237110_("gui.spore_ai.behavior.farm.state",
                            Component.m_237115_("gui.spore_ai.behavior.farm.state."
                                    + state.toLowerCase(Locale.ROOT))),
                    tx, y + 94, "READY".equals(state) ? 0xFF3D7A57 : 0xFFA4662C, false);
            graphics.m_280554_(this.f_96547_, Component.m_237115_(
                    selectedBehavior == MindPrimaryBehavior.PLANT
                            ? "gui.spore_ai.behavior.farm.hint.plant"
                            : "gui.spore_ai.behavior.farm.hint.harvest"), tx, y + 112, 205, TEXT_MUTED);
        }
        // Widgets are drawn last so they sit on top of the panel.
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private static String formatPos(BlockPos pos) {
        // Null prints an em dash; otherwise the three coordinates are joined with a comma and a
        // space.
        return pos == null ? "\u2014" : pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_();
    }

    private static String formatCapacity(double value) {
        // NaN and infinities print a dash; finite values are rounded to whole units, so 1536.6
        // becomes 1537 SU.
        return Double.isFinite(value)
                ? String.format(Locale.ROOT, "%.0f SU", value)
                : "\u2014";
    }

    private static int stateColor(String state) {
        return switch (state) {
            case "AVAILABLE" -> 0xFF3D7A57;
            case "WORKING" -> 0xFF376D8C;
            case "INSUFFICIENT_CAPACITY" -> 0xFFA4662C;
            // Any other state, including the INVALID_TARGET default from Snapshot, gets this
            // colour.
            default -> 0xFFA24444;
        };
    }

    /**
     * Flat button that runs a Runnable and keeps its own selected flag, which changes only its
     * colours.
     */
    private static final class PanelButton extends AbstractButton {
        private final Runnable action;
        private boolean selected;

        private PanelButton(int x, int y, int width, int height, Component label, Runnable action,
                boolean selected) {
            super(x, y, width, height, label);
            this.action = action;
            this.selected = selected;
        }

        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public void m_5691_() {
            // Clicks do nothing while f_93623_ is false, which is how updateSnapshot disables
            // crank actions.
            if (this.f_93623_) {
                this.action.run();
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Hover counts only on an enabled button. The background checks disabled, then hover,
            // then selected; the border shows selection before hover.
            boolean hover = m_198029_() && this.f_93623_;
            int background = !this.f_93623_ ? BUTTON_DISABLED
                    : hover ? BUTTON_HOVER : selected ? BUTTON_SELECTED : BUTTON_BACKGROUND;
            int border = selected ? HEADER_ACCENT : hover ? 0xFFB85F78 : DIVIDER;
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_, background);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_, this.m_252907_() + 1, border);
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1, this.m_252754_() + this.f_93618_,
                    this.m_252907_() + this.f_93619_, border);
            // The label is centred horizontally and placed (height - 8) / 2 from the top, 6 pixels
            // for a 20-high button; disabled buttons use the muted text colour.
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                    this.m_252754_() + this.f_93618_ / 2, this.m_252907_() + (this.f_93619_ - 8) / 2,
                    this.f_93623_ ? TEXT_PRIMARY : TEXT_MUTED);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
