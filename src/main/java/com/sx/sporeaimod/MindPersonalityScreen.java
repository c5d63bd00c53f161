/*
 * Client screen for viewing and editing one mind's personality: seven axis sliders, a reply
 * colour, up to six named style traits with strengths, and a one-line advanced script. Browsing
 * the mind list only moves a candidate index; an explicit select fixes targetMindUuid, clears the
 * controls and requests that mind's server snapshot. m_86600_ polls SporeaiClient.ClientData for
 * replies to that target, handling a result before applying any new snapshot, which becomes
 * authoritativeSnapshot and supplies the revision sent with each write. Every handler funnels into
 * updateButtonState, which derives each widget's visibility and activity from state, page and the
 * dirty check.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public final class MindPersonalityScreen extends MindResponsiveFormScreen {
    /**
     * Screen lifecycle. LOADING and SAVING wait on the server, and STALE and ERROR are set only by
     * handleServerResult. DIRTY_CONFIRM is entered only when selecting another mind while edits
     * are unsaved, and it hides the normal controls in favour of the three switch buttons.
     */
    private enum State {
        NO_TARGET,
        LOADING,
        READY_READ_ONLY,
        READY_EDITABLE,
        SAVING,
        STALE,
        DIRTY_CONFIRM,
        ERROR
    }

    /**
     * The two pages share screen space: axis sliders and the custom-style row both sit at top+162,
     * so only the active page's widgets are made visible.
     */
    private enum Page {
        BASE,
        CUSTOM
    }

    /**
     * Cycled by cyclePreset and added through addStyle with DEFAULT_STYLE_STRENGTH, so each preset
     * still goes through the same validation as typed words.
     */
    private static final List<String> STYLE_PRESETS =
            List.of("粘人", "腹黑", "元气", "慵懒", "天然呆", "爱撒娇", "大小姐", "阴郁", "害羞",
                    "活泼", "成熟", "依赖", "克制", "偏执", "戏谑", "认真");
    private static final int DEFAULT_STYLE_STRENGTH = 70;

    /**
     * Mind whose data the controls hold; blank means nothing is selected and every write action
     * returns early.
     */
    private String targetMindUuid = "";
    /**
     * Mind chosen while dirty, held until the user picks save, discard or cancel in DIRTY_CONFIRM.
     */
    private String pendingTargetMindUuid = "";
    /**
     * Set by saveAndSwitch; a successful server result commits this mind instead of waiting for
     * the saved snapshot.
     */
    private String switchAfterSaveUuid = "";
    /**
     * Index into ClientData.minds for browsing only; -1 means the list is empty or nothing has
     * been chosen yet.
     */
    private int candidateMindIndex = -1;
    private State state = State.NO_TARGET;
    private Page page = Page.BASE;
    private int presetIndex = 0;
    /**
     * Last server snapshot applied to the controls; isDirty, restoreAuthoritativeValues and the
     * legacy-import gates all compare against it.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload authoritativeSnapshot;
    /**
     * Set alongside authoritativeSnapshot, but used only for the reference check in m_86600_ so a
     * snapshot object is applied once.
     */
    private MindPersonalityPayloads.SyncMindPersonalityPayload observedSnapshot;
    /**
     * Revision of the applied snapshot, sent with save, reset, import and dismiss so the client
     * can react to a STALE_REVISION reply.
     */
    private long expectedRevision = 0L;
    private String statusMessage = "先浏览并显式选择一个心智；浏览本身不会改变当前对话心智。";

    private PersonalityButton candidateButton;
    private PersonalityButton selectButton;
    private PersonalityButton pageButton;
    private IntSlider yandereSlider;
    private IntSlider tsundereSlider;
    private IntSlider aloofSlider;
    private IntSlider gentleSlider;
    private IntSlider sharpTongueSlider;
    private IntSlider dominantSlider;
    private IntSlider fungalToneSlider;
    private PersonalityButton replyColorButton;
    /**
     * 0 means follow the global default; k ≥ 1 means HiveConfig.MindReplyColor.values()[k - 1].
     */
    private int replyColorIndex;
    private PersonalityButton presetButton;
    private PersonalityButton addPresetButton;
    private EditBox customStyleEdit;
    private PersonalityButton addCustomButton;
    /**
     * The three arrays are parallel by row; a blank name marks an empty row whose slider and
     * remove button are hidden.
     */
    private final String[] styleNames = new String[6];
    private final IntSlider[] styleStrengthSliders = new IntSlider[6];
    private final PersonalityButton[] styleRemoveButtons =
            new PersonalityButton[6];
    private EditBox advancedScriptEdit;
    private PersonalityButton importLegacyButton;
    private PersonalityButton dismissLegacyButton;
    private PersonalityButton saveButton;
    private PersonalityButton resetButton;
    private PersonalityButton backButton;
    private PersonalityButton saveSwitchButton;
    private PersonalityButton discardSwitchButton;
    private PersonalityButton cancelSwitchButton;

    public MindPersonalityScreen() {
        super(Component.m_237113_("心智人格剧本"));
        // The array starts as nulls, and onStyleStrengthChanged and removeStyle call isBlank on
        // entries without a null check, so every slot must hold "" first.
        Arrays.fill(styleNames, "");
    }

    @Override
    protected int formWidth() { return 476; }

    @Override
    protected int formHeight() { return 422; }

    @Override
    protected void initForm() {
        // Centres a 460-wide panel and keeps its top at least 4 pixels from the screen edge;
        // renderForm repeats the same formula, so both must change together.
        int left = this.f_96543_ / 2 - 230;
        int top = Math.max(4, this.f_96544_ / 2 - 203);

        // Clicking the candidate bar always steps forward by one, wrapping at the end of the list.
        this.candidateButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 36, 312, 22,
                        Component.m_237113_("候选心智：无"), () -> browseCandidate(1), false));
        this.selectButton =
                this.m_142416_(new PersonalityButton(left + 344, top + 36, 94, 22,
                        Component.m_237113_("选择此心智"), this::selectCandidateMind, true));

        this.pageButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 136, 416, 20,
                        Component.m_237113_("页面：基础七轴"), this::togglePage, false));

        // Constructor defaults (85, 35, …) are only placeholders; the applyProfileToControls call
        // at the end of initForm overwrites them with the canonical default.
        this.yandereSlider = this.m_142416_(new IntSlider(left + 22, top + 162, 200, 20, "病娇", 0, 100, 85,
                this::onLocalAxisChanged));
        this.tsundereSlider = this.m_142416_(new IntSlider(left + 238, top + 162, 200, 20, "傲娇", 0, 100, 35,
                this::onLocalAxisChanged));
        this.aloofSlider = this.m_142416_(new IntSlider(left + 22, top + 188, 200, 20, "高冷", 0, 100, 15,
                this::onLocalAxisChanged));
        this.gentleSlider = this.m_142416_(new IntSlider(left + 238, top + 188, 200, 20, "温柔", 0, 100, 40,
                this::onLocalAxisChanged));
        this.sharpTongueSlider = this.m_142416_(new IntSlider(left + 22, top + 214, 200, 20, "毒舌", 0, 100, 25,
                this::onLocalAxisChanged));
        this.dominantSlider = this.m_142416_(new IntSlider(left + 238, top + 214, 200, 20, "强势", 0, 100, 20,
                this::onLocalAxisChanged));
        this.fungalToneSlider = this.m_142416_(new IntSlider(left + 22, top + 240, 200, 20, "真菌语调", 0, 100, 60,
                this::onLocalAxisChanged));
        this.replyColorButton =
                this.m_142416_(new PersonalityButton(left + 238, top + 240, 200, 20,
                        Component.m_237113_("回复颜色：跟随全局默认"), this::cycleReplyColor, false));

        this.presetButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 162, 130, 20,
                        Component.m_237113_("预设：" + STYLE_PRESETS.get(this.presetIndex)), this::cyclePreset, false));
        this.addPresetButton =
                this.m_142416_(new PersonalityButton(left + 158, top + 162, 78, 20,
                        Component.m_237113_("加入预设"), this::addSelectedPreset, true));
        this.customStyleEdit =
                this.m_142416_(new EditBox(this.f_96547_, left + 246, top + 162, 120, 20,
                        Component.m_237113_("自定义风格短词")));
        // Bounds the typed word; the word is still normalized and validated in addStyle before it
        // is accepted.
        this.customStyleEdit.m_94199_(16);
        this.addCustomButton =
                this.m_142416_(new PersonalityButton(left + 372, top + 162, 66, 20,
                        Component.m_237113_("加入"), this::addCustomStyle, true));

        // Six rows 19 pixels apart: row 5 starts at top+285 and, being 17 high, ends at top+302,
        // just above the script box at top+312.
        for (int i = 0; i < 6; i++) {
            // Copied into a final local so each lambda captures its own row number rather than the
            // loop counter.
            int index = i;
            int rowY = top + 190 + i * 19;
            this.styleStrengthSliders[i] = this.m_142416_(new IntSlider(left + 22, rowY, 340, 17,
                    "风格", 0, 100, 0, () -> onStyleStrengthChanged(index)));
            this.styleRemoveButtons[i] = this.m_142416_(new PersonalityButton(
                    left + 370, rowY, 68, 17, Component.m_237113_("移除"), () -> removeStyle(index), false));
        }
        this.advancedScriptEdit = this.m_142416_(new EditBox(this.f_96547_, left + 22, top + 312, 416, 20,
                Component.m_237113_("高级人格描述")));
        // This cap (320) is looser than the 160 shown by the counter in renderForm, so longer text
        // can be typed, turns the counter red and is then refused by validation on save.
        this.advancedScriptEdit.m_94199_(320);
        this.importLegacyButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 338, 200, 20,
                        Component.m_237113_("导入旧 Personality 模板"), this::importLegacyPersonality, true));
        this.dismissLegacyButton =
                this.m_142416_(new PersonalityButton(left + 238, top + 338, 200, 20,
                        Component.m_237113_("不再提示旧模板"), this::dismissLegacyPersonality, false));

        // Save, reset and back share the row at top+374 with the three switch buttons;
        // updateButtonState shows one group or the other, never both.
        this.saveButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 374, 150, 22,
                        Component.m_237113_("保存完整人格"), this::savePersonality, true));
        this.resetButton =
                this.m_142416_(new PersonalityButton(left + 180, top + 374, 110, 22,
                        Component.m_237113_("恢复默认"), this::resetPersonality, false));
        this.backButton =
                this.m_142416_(new PersonalityButton(left + 298, top + 374, 140, 22,
                        Component.m_237113_("返回监控"), this::m_7379_, false));
        this.saveSwitchButton =
                this.m_142416_(new PersonalityButton(left + 22, top + 374, 128, 22,
                        Component.m_237113_("保存并切换"), this::saveAndSwitch, true));
        this.discardSwitchButton =
                this.m_142416_(new PersonalityButton(left + 158, top + 374, 170, 22,
                        Component.m_237113_("放弃修改并切换"), this::discardAndSwitch, false));
        this.cancelSwitchButton =
                this.m_142416_(new PersonalityButton(left + 336, top + 374, 102, 22,
                        Component.m_237113_("取消"), this::cancelTargetSwitch, false));

        // Controls start from the canonical default with no traits and an empty script, then
        // restoreAuthoritativeValues replaces them only when a snapshot is already held. After
        // that the mind list is requested.
        refreshCandidateIndex();
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(List.of(), "");
        restoreAuthoritativeValues();
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        updateButtonState();
    }

    @Override
    public void m_86600_() {
        // Runs on every m_86600_ call so the candidate index stays inside a list that may have
        // shrunk or arrived since the last call.
        refreshCandidateIndex();
        if (!this.targetMindUuid.isBlank()) {
            MindPersonalityPayloads.MindPersonalityResultPayload result =
                    SporeaiClient.ClientData.mindPersonalityResult(this.targetMindUuid);
            // The result is handled before the snapshot lookup. A save-and-switch success commits
            // a new target inside handleServerResult, so the lookup below then reads
            // this.targetMindUuid for the new mind.
            if (result != null) {
                handleServerResult(result);
                SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
            }
            MindPersonalityPayloads.SyncMindPersonalityPayload snapshot =
                    SporeaiClient.ClientData.mindPersonality(this.targetMindUuid);
            // Reference comparison: an equal but newly received payload object is applied again,
            // while the same object is ignored on later polls.
            if (snapshot != null && snapshot != this.observedSnapshot) {
                applySnapshot(snapshot);
            }
        }
        updateButtonState();
    }

    private void togglePage() {
        if (this.state == State.DIRTY_CONFIRM) {
            return;
        }
        this.page = this.page == Page.BASE ? Page.CUSTOM : Page.BASE;
        updateButtonState();
    }

    /**
     * The candidate wraps with floorMod: with three minds, index 2 plus 1 becomes 0. From -1 the
     * first press lands on 0 rather than 1.
     */
    private void browseCandidate(int direction) {
        if (this.state == State.DIRTY_CONFIRM) {
            return;
        }
        var minds = SporeaiClient.ClientData.minds;
        if (minds.isEmpty()) {
            this.candidateMindIndex = -1;
            updateButtonState();
            return;
        }
        if (this.candidateMindIndex < 0) {
            this.candidateMindIndex = 0;
        } else {
            this.candidateMindIndex = Math.floorMod(this.candidateMindIndex + direction, minds.size());
        }
        updateButtonState();
    }

    /**
     * Returns with no change for a missing candidate, a blank UUID or the mind already targeted.
     * It only asks for confirmation when a target exists and isDirty reports local edits.
     */
    private void selectCandidateMind() {
        Sporeai.MindListEntry candidate = candidateMind();
        if (candidate == null) {
            return;
        }
        String candidateMindUuid = candidate.mindUuid();
        if (candidateMindUuid == null || candidateMindUuid.isBlank() || candidateMindUuid.equals(this.targetMindUuid)) {
            return;
        }
        if (!this.targetMindUuid.isBlank() && isDirty()) {
            this.pendingTargetMindUuid = candidateMindUuid;
            this.state = State.DIRTY_CONFIRM;
            this.statusMessage = "当前人格有未保存修改；请选择保存、放弃或取消切换。";
            updateButtonState();
            return;
        }
        commitCandidateMind(candidateMindUuid);
    }

    /**
     * Everything tied to the previous mind is cleared before the request goes out: both snapshots,
     * the revision and the controls. A reply for another mind is therefore never shown as this
     * one's. A cached snapshot fills the form at once, and the request still fetches a fresh one.
     */
    private void commitCandidateMind(String candidateMindUuid) {
        if (candidateMindUuid == null || candidateMindUuid.isBlank()) {
            return;
        }
        this.targetMindUuid = candidateMindUuid;
        this.pendingTargetMindUuid = "";
        this.switchAfterSaveUuid = "";
        this.state = State.LOADING;
        this.statusMessage = "正在读取此 MindId 的服务端人格剧本…";
        this.authoritativeSnapshot = null;
        this.observedSnapshot = null;
        this.expectedRevision = 0L;
        applyProfileToControls(MindPersonalityProfile.canonicalDefault());
        applyCustomizationToControls(List.of(), "");
        // Clears any result left over for this mind so the next poll cannot mistake it for the
        // answer to a new request.
        SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
        MindPersonalityPayloads.SyncMindPersonalityPayload cached =
                SporeaiClient.ClientData.mindPersonality(this.targetMindUuid);
        if (cached != null) {
            applySnapshot(cached);
        }
        PacketDistributor.sendToServer(
                new MindPersonalityPayloads.RequestMindPersonalityPayload(this.targetMindUuid));
        updateButtonState();
    }

    private void applySnapshot(MindPersonalityPayloads.SyncMindPersonalityPayload snapshot) {
        // Snapshots for a different mind are dropped, which matters because the cache can still
        // deliver data for a mind the user has just switched away from.
        if (snapshot == null || this.targetMindUuid.isBlank()
                || !this.targetMindUuid.equals(snapshot.mindUuid())) {
            return;
        }
        this.observedSnapshot = snapshot;
        this.authoritativeSnapshot = snapshot;
        this.expectedRevision = snapshot.revision();
        this.yandereSlider.setIntValue(snapshot.yandere());
        this.tsundereSlider.setIntValue(snapshot.tsundere());
        this.aloofSlider.setIntValue(snapshot.aloof());
        this.gentleSlider.setIntValue(snapshot.gentle());
        this.sharpTongueSlider.setIntValue(snapshot.sharpTongue());
        this.dominantSlider.setIntValue(snapshot.dominant());
        this.fungalToneSlider.setIntValue(snapshot.fungalTone());
        setReplyColor(snapshot.replyColor());
        applyCustomizationToControls(snapshot.styleTraits(), snapshot.advancedScript());
        // A snapshot ends any pending confirmation. Archived or non-editable minds go to
        // READY_READ_ONLY, and every other mind to READY_EDITABLE.
        this.pendingTargetMindUuid = "";
        if (snapshot.archived() || !snapshot.editable()) {
            this.state = State.READY_READ_ONLY;
            this.statusMessage = snapshot.archived()
                    ? "该心智已归档；人格剧本仅可查看。"
                    : "当前账号只有此心智人格剧本的查看权限。";
        } else {
            this.state = State.READY_EDITABLE;
            this.statusMessage = "已同步服务端版本；七轴、自定义风格与高级描述可作为一次完整修改保存。";
        }
        updateButtonState();
    }

    /**
     * Only READY_EDITABLE can save, which also blocks duplicate sends while SAVING. The validated
     * traits and script are sent rather than the raw controls. A null colour (follow global
     * default) is sent as "". On a validation failure any save-and-switch target is dropped, so
     * the user stays on the current mind.
     */
    private void savePersonality() {
        if (this.targetMindUuid.isBlank() || this.state != State.READY_EDITABLE) {
            return;
        }
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(
                        currentStyleTraits(), this.advancedScriptEdit.m_94155_());
        if (!validation.valid()) {
            this.switchAfterSaveUuid = "";
            this.statusMessage = validationMessage(validation.error());
            updateButtonState();
            return;
        }
        this.state = State.SAVING;
        this.statusMessage = "正在保存完整人格…";
        SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.SetMindPersonalityPayload(
                this.targetMindUuid, this.yandereSlider.intValue(), this.tsundereSlider.intValue(),
                this.aloofSlider.intValue(), this.gentleSlider.intValue(), this.sharpTongueSlider.intValue(),
                this.dominantSlider.intValue(), this.fungalToneSlider.intValue(),
                validation.styleTraits(), validation.advancedScript(),
                currentReplyColor() == null ? "" : currentReplyColor().name(), this.expectedRevision));
        updateButtonState();
    }

    /**
     * Sends only the mind and revision. The controls keep their values until the server's next
     * snapshot replaces them through m_86600_.
     */
    private void resetPersonality() {
        if (this.targetMindUuid.isBlank() || this.state != State.READY_EDITABLE) {
            return;
        }
        this.state = State.SAVING;
        this.statusMessage = "正在请求恢复服务端默认人格剧本…";
        SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
        PacketDistributor.sendToServer(
                new MindPersonalityPayloads.ResetMindPersonalityPayload(this.targetMindUuid, this.expectedRevision));
        updateButtonState();
    }

    /**
     * Import and dismiss both require an unchanged form and a snapshot offering legacy import.
     * setCustomState applies the same conditions when deciding whether the two buttons are active.
     */
    private void importLegacyPersonality() {
        if (this.targetMindUuid.isBlank() || this.state != State.READY_EDITABLE
                || isDirty() || this.authoritativeSnapshot == null
                || !this.authoritativeSnapshot.legacyImportAvailable()) {
            return;
        }
        this.state = State.SAVING;
        this.statusMessage = "正在请求服务端安全导入旧 Personality 模板…";
        SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ImportLegacyPersonalityPayload(
                this.targetMindUuid, this.expectedRevision));
        updateButtonState();
    }

    private void dismissLegacyPersonality() {
        if (this.targetMindUuid.isBlank() || this.state != State.READY_EDITABLE
                || isDirty() || this.authoritativeSnapshot == null
                || !this.authoritativeSnapshot.legacyImportAvailable()) {
            return;
        }
        this.state = State.SAVING;
        this.statusMessage = "正在记录：不再为此 MindId 提示旧 Personality 模板…";
        SporeaiClient.ClientData.clearMindPersonalityResult(this.targetMindUuid);
        PacketDistributor.sendToServer(new MindPersonalityPayloads.DismissLegacyPersonalityPayload(
                this.targetMindUuid, this.expectedRevision));
        updateButtonState();
    }

    /**
     * restoreReadyState runs first because savePersonality returns unless the state is
     * READY_EDITABLE. The pending mind moves to switchAfterSaveUuid so that a successful result
     * commits it.
     */
    private void saveAndSwitch() {
        if (this.state != State.DIRTY_CONFIRM || this.pendingTargetMindUuid.isBlank()) {
            return;
        }
        String nextTarget = this.pendingTargetMindUuid;
        this.pendingTargetMindUuid = "";
        this.switchAfterSaveUuid = nextTarget;
        restoreReadyState();
        savePersonality();
    }

    /**
     * commitCandidateMind resets every control to defaults, so the unsaved edits are dropped
     * without any request being sent for the old mind.
     */
    private void discardAndSwitch() {
        if (this.state != State.DIRTY_CONFIRM || this.pendingTargetMindUuid.isBlank()) {
            return;
        }
        String nextTarget = this.pendingTargetMindUuid;
        this.pendingTargetMindUuid = "";
        this.switchAfterSaveUuid = "";
        commitCandidateMind(nextTarget);
    }

    /**
     * Returns to the ready state that matches the snapshot while keeping the edited values in the
     * controls.
     */
    private void cancelTargetSwitch() {
        if (this.state != State.DIRTY_CONFIRM) {
            return;
        }
        this.pendingTargetMindUuid = "";
        this.switchAfterSaveUuid = "";
        restoreReadyState();
        this.statusMessage = "已取消切换；当前未保存修改仍保留。";
        updateButtonState();
    }

    /**
     * Results for any mind other than the current target are ignored. On success with no pending
     * switch the state stays SAVING until the new snapshot arrives and applySnapshot moves it back
     * to a ready state.
     */
    private void handleServerResult(MindPersonalityPayloads.MindPersonalityResultPayload result) {
        if (result == null || this.targetMindUuid.isBlank()
                || !this.targetMindUuid.equals(result.mindUuid())) {
            return;
        }
        if (result.success()) {
            if (!this.switchAfterSaveUuid.isBlank()) {
                String nextTarget = this.switchAfterSaveUuid;
                this.switchAfterSaveUuid = "";
                commitCandidateMind(nextTarget);
                return;
            }
            this.state = State.SAVING;
            this.statusMessage = "服务端已接受，正在等待权威快照…";
            return;
        }

        // On a revision conflict, local values are replaced by the last snapshot and a fresh copy
        // is requested, so the edits are not resent over newer server data.
        if ("STALE_REVISION".equals(result.reasonCode())) {
            this.switchAfterSaveUuid = "";
            this.pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            this.state = State.STALE;
            this.statusMessage = "人格剧本版本已变化，正在重新读取；不会覆盖更新版本。";
            PacketDistributor.sendToServer(
                    new MindPersonalityPayloads.RequestMindPersonalityPayload(this.targetMindUuid));
            return;
        }
        if ("NO_PERMISSION".equals(result.reasonCode()) ||
                "ARCHIVED_MIND".equals(result.reasonCode())) {
            this.switchAfterSaveUuid = "";
            this.pendingTargetMindUuid = "";
            restoreAuthoritativeValues();
            this.state = State.LOADING;
            this.statusMessage = "服务端权限或生命周期状态已变化，正在重新读取…";
            PacketDistributor.sendToServer(
                    new MindPersonalityPayloads.RequestMindPersonalityPayload(this.targetMindUuid));
            return;
        }

        // Any other failure also rolls the controls back to the snapshot. Unknown reason codes are
        // shown raw after the generic prefix.
        this.switchAfterSaveUuid = "";
        this.pendingTargetMindUuid = "";
        restoreAuthoritativeValues();
        this.state = State.ERROR;
        this.statusMessage = switch (result.reasonCode()) {
            case "MIND_NOT_FOUND" -> "该心智已不存在或不可见。";
            case "INVALID_REQUEST" -> "服务端拒绝了无效的人格剧本请求。";
            case "INVALID_STYLE_TRAIT" -> "服务端拒绝了不安全的风格短词。";
            case "TOO_MANY_STYLE_TRAITS" -> "最多只能保存 6 条自定义风格。";
            case "DUPLICATE_STYLE_TRAIT" -> "自定义风格不能重名。";
            case "INVALID_ADVANCED_SCRIPT" -> "高级描述包含不允许的格式或超过 160 字。";
            default -> "保存失败：" + result.reasonCode();
        };
    }

    /**
     * With no target or no snapshot the state falls back to NO_TARGET, even when a target UUID is
     * set.
     */
    private void restoreReadyState() {
        if (this.targetMindUuid.isBlank() || this.authoritativeSnapshot == null) {
            this.state = State.NO_TARGET;
            return;
        }
        if (this.authoritativeSnapshot.archived() || !this.authoritativeSnapshot.editable()) {
            this.state = State.READY_READ_ONLY;
        } else {
            this.state = State.READY_EDITABLE;
        }
    }

    /**
     * Also resets expectedRevision, so the next write is checked against the snapshot the controls
     * now show.
     */
    private void restoreAuthoritativeValues() {
        if (this.authoritativeSnapshot == null) {
            return;
        }
        this.yandereSlider.setIntValue(this.authoritativeSnapshot.yandere());
        this.tsundereSlider.setIntValue(this.authoritativeSnapshot.tsundere());
        this.aloofSlider.setIntValue(this.authoritativeSnapshot.aloof());
        this.gentleSlider.setIntValue(this.authoritativeSnapshot.gentle());
        this.sharpTongueSlider.setIntValue(this.authoritativeSnapshot.sharpTongue());
        this.dominantSlider.setIntValue(this.authoritativeSnapshot.dominant());
        this.fungalToneSlider.setIntValue(this.authoritativeSnapshot.fungalTone());
        setReplyColor(this.authoritativeSnapshot.replyColor());
        applyCustomizationToControls(this.authoritativeSnapshot.styleTraits(),
                this.authoritativeSnapshot.advancedScript());
        this.expectedRevision = this.authoritativeSnapshot.revision();
    }

    /**
     * Before the widgets exist, or before any snapshot, this always reports clean, so selecting
     * the first mind never triggers the confirmation. The colour is compared as parsed enums, so
     * raw strings that parse to the same colour count as equal. Traits are compared as ordered
     * lists, so reordering alone counts as a change.
     */
    private boolean isDirty() {
        if (this.authoritativeSnapshot == null || this.yandereSlider == null
                || this.advancedScriptEdit == null) {
            return false;
        }
        List<MindPersonalityStyleTrait> currentTraits = currentStyleTraits();
        String currentScript = this.advancedScriptEdit.m_94155_();
        return this.yandereSlider.intValue() != this.authoritativeSnapshot.yandere()
                || this.tsundereSlider.intValue() != this.authoritativeSnapshot.tsundere()
                || this.aloofSlider.intValue() != this.authoritativeSnapshot.aloof()
                || this.gentleSlider.intValue() != this.authoritativeSnapshot.gentle()
                || this.sharpTongueSlider.intValue() != this.authoritativeSnapshot.sharpTongue()
                || this.dominantSlider.intValue() != this.authoritativeSnapshot.dominant()
                || this.fungalToneSlider.intValue() != this.authoritativeSnapshot.fungalTone()
                || currentReplyColor() != MindReplyColorRules.parseOverride(this.authoritativeSnapshot.replyColor())
                || !currentTraits.equals(this.authoritativeSnapshot.styleTraits())
                || !currentScript.equals(this.authoritativeSnapshot.advancedScript());
    }

    private void onLocalAxisChanged() { markLocalChanged(); }

    private void cycleReplyColor() {
        if (this.state != State.READY_EDITABLE) return;
        // There are values().length + 1 slots because slot 0 is the global default: with four
        // colours, indices run 0 to 4 and a press at 4 wraps back to 0.
        this.replyColorIndex = Math.floorMod(
                this.replyColorIndex + 1,
                HiveConfig.MindReplyColor.values().length + 1);
        updateReplyColorLabel();
        markLocalChanged();
    }

    private HiveConfig.MindReplyColor currentReplyColor() {
        return replyColorIndex == 0
                ? null
                : HiveConfig.MindReplyColor.values()[replyColorIndex - 1];
    }

    private void setReplyColor(String raw) {
        HiveConfig.MindReplyColor color = MindReplyColorRules.parseOverride(raw);
        // An unparsable or empty override maps to slot 0; colour ordinal k maps to slot k + 1, the
        // inverse of currentReplyColor.
        this.replyColorIndex = color == null ? 0 : color.ordinal() + 1;
        updateReplyColorLabel();
    }

    private void updateReplyColorLabel() {
        if (replyColorButton == null) {
            return;
        }
        HiveConfig.MindReplyColor color = currentReplyColor();
        replyColorButton.m_93666_(Component.m_237113_("回复颜色："
                + (color == null ? "跟随全局默认" : color.name())));
    }

    /**
     * Sliders on empty rows are reset to 0 and hidden, so moving them must not mark the form as
     * changed.
     */
    private void onStyleStrengthChanged(int index) {
        if (index < 0 || index >= this.styleNames.length || this.styleNames[index].isBlank()) {
            return;
        }
        markLocalChanged();
    }

    /**
     * Only the READY_EDITABLE message is rewritten here, so loading, saving and error text is kept
     * while the controls change.
     */
    private void markLocalChanged() {
        if (this.state == State.READY_EDITABLE) {
            this.statusMessage = isDirty() ? "有未保存修改。" : "当前值与服务端一致。";
        }
        updateButtonState();
    }

    /**
     * Does not check the state, so presets can be browsed on read-only minds; only adding one
     * requires editing rights.
     */
    private void cyclePreset() {
        if (STYLE_PRESETS.isEmpty()) {
            return;
        }
        this.presetIndex = Math.floorMod(this.presetIndex + 1, STYLE_PRESETS.size());
        if (this.presetButton != null) {
            this.presetButton.m_93666_(Component.m_237113_("预设：" + STYLE_PRESETS.get(this.presetIndex)));
        }
    }

    private void addSelectedPreset() {
        if (STYLE_PRESETS.isEmpty()) {
            return;
        }
        addStyle(STYLE_PRESETS.get(this.presetIndex));
    }

    private void addCustomStyle() {
        if (this.customStyleEdit == null) {
            return;
        }
        String raw = this.customStyleEdit.m_94155_();
        if (addStyle(raw)) {
            this.customStyleEdit.m_94144_("");
        }
    }

    /**
     * The candidate list is the current rows plus the new word at strength 70. It is validated
     * with an empty script so only the traits are judged, and the validated list is written back
     * to the rows. Returns false on rejection so addCustomStyle keeps the typed text.
     */
    private boolean addStyle(String raw) {
        if (this.state != State.READY_EDITABLE) {
            return false;
        }
        String normalized = MindPersonalityCustomizationRules.normalizeStyleName(raw);
        List<MindPersonalityStyleTrait> candidate = new ArrayList<>(currentStyleTraits());
        candidate.add(new MindPersonalityStyleTrait(
                normalized, DEFAULT_STYLE_STRENGTH));
        MindPersonalityCustomizationRules.Validation validation =
                MindPersonalityCustomizationRules.validate(candidate, "");
        if (!validation.valid()) {
            this.statusMessage = validationMessage(validation.error());
            updateButtonState();
            return false;
        }
        applyStyleTraitsToControls(validation.styleTraits());
        markLocalChanged();
        return true;
    }

    /**
     * Shifts later rows up one place, carrying their strengths along. Each step reads slider i + 1
     * before that slider is itself overwritten. Example: rows [A 70, B 40, C 90] with index 0
     * removed become [B 40, C 90], and the last row is emptied.
     */
    private void removeStyle(int index) {
        if (this.state != State.READY_EDITABLE
                || index < 0 || index >= this.styleNames.length) {
            return;
        }
        for (int i = index; i < this.styleNames.length - 1; i++) {
            this.styleNames[i] = this.styleNames[i + 1];
            int strength = this.styleStrengthSliders[i + 1] == null
                    ? 0
                    : this.styleStrengthSliders[i + 1].intValue();
            if (this.styleStrengthSliders[i] != null) {
                this.styleStrengthSliders[i].setLabel(
                        this.styleNames[i].isBlank() ? "风格" : this.styleNames[i]);
                this.styleStrengthSliders[i].setIntValue(strength);
            }
        }
        int last = this.styleNames.length - 1;
        this.styleNames[last] = "";
        if (this.styleStrengthSliders[last] != null) {
            this.styleStrengthSliders[last].setLabel("风格");
            this.styleStrengthSliders[last].setIntValue(0);
        }
        markLocalChanged();
    }

    /**
     * Blank rows are skipped, so gaps never reach validation or comparison. The returned list is
     * immutable and kept in row order.
     */
    private List<MindPersonalityStyleTrait> currentStyleTraits() {
        List<MindPersonalityStyleTrait> result = new ArrayList<>();
        for (int i = 0; i < this.styleNames.length; i++) {
            String name = this.styleNames[i] == null ? "" : this.styleNames[i];
            if (name.isBlank() || this.styleStrengthSliders[i] == null) {
                continue;
            }
            result.add(new MindPersonalityStyleTrait(
                    name, this.styleStrengthSliders[i].intValue()));
        }
        return List.copyOf(result);
    }

    private void applyCustomizationToControls(
            List<MindPersonalityStyleTrait> traits, String script) {
        applyStyleTraitsToControls(traits);
        if (this.advancedScriptEdit != null) {
            this.advancedScriptEdit.m_94144_(script == null ? "" : script);
        }
    }

    /**
     * All six rows are cleared first so a shorter list leaves no leftovers. Traits beyond six are
     * dropped, and a null entry leaves its row empty. Names are normalized before they are stored.
     */
    private void applyStyleTraitsToControls(List<MindPersonalityStyleTrait> traits) {
        Arrays.fill(this.styleNames, "");
        for (int i = 0; i < this.styleStrengthSliders.length; i++) {
            if (this.styleStrengthSliders[i] != null) {
                this.styleStrengthSliders[i].setLabel("风格");
                this.styleStrengthSliders[i].setIntValue(0);
            }
        }
        if (traits == null) {
            return;
        }
        int count = Math.min(this.styleNames.length, traits.size());
        for (int i = 0; i < count; i++) {
            MindPersonalityStyleTrait trait = traits.get(i);
            if (trait == null) {
                continue;
            }
            String name = MindPersonalityCustomizationRules.normalizeStyleName(trait.name());
            this.styleNames[i] = name;
            if (this.styleStrengthSliders[i] != null) {
                this.styleStrengthSliders[i].setLabel(name.isBlank() ? "风格" : name);
                this.styleStrengthSliders[i].setIntValue(trait.strength());
            }
        }
    }

    private String validationMessage(MindPersonalityCustomizationRules.Error error) {
        return switch (error) {
            case NONE -> "当前自定义内容有效。";
            case INVALID_STYLE_TRAIT -> "风格短词需为 1～8 个安全文字字符。";
            case TOO_MANY_STYLE_TRAITS -> "最多只能添加 6 条风格。";
            case DUPLICATE_STYLE_TRAIT -> "同名风格只能出现一次。";
            case INVALID_ADVANCED_SCRIPT -> "高级描述需为单行安全文本且最多 160 字。";
        };
    }

    /**
     * Before the sliders exist this returns the canonical default, so the preview and the
     * description can be computed at any time.
     */
    private MindPersonalityProfile currentProfile() {
        if (this.yandereSlider == null) {
            return MindPersonalityProfile.canonicalDefault();
        }
        return new MindPersonalityProfile(this.yandereSlider.intValue(),
                this.tsundereSlider.intValue(), this.aloofSlider.intValue(), this.gentleSlider.intValue(),
                this.sharpTongueSlider.intValue(), this.dominantSlider.intValue(),
                this.fungalToneSlider.intValue());
    }

    private void applyProfileToControls(MindPersonalityProfile profile) {
        if (profile == null || this.yandereSlider == null) {
            return;
        }
        this.yandereSlider.setIntValue(profile.yandere());
        this.tsundereSlider.setIntValue(profile.tsundere());
        this.aloofSlider.setIntValue(profile.aloof());
        this.gentleSlider.setIntValue(profile.gentle());
        this.sharpTongueSlider.setIntValue(profile.sharpTongue());
        this.dominantSlider.setIntValue(profile.dominant());
        this.fungalToneSlider.setIntValue(profile.fungalTone());
    }

    /**
     * Combines the local, possibly unsaved, axis values with the affection stage from the server
     * snapshot.
     */
    private String previewSummary() {
        if (this.targetMindUuid.isBlank()) {
            return "预览：请先显式选择一个心智。";
        }
        if (this.authoritativeSnapshot == null) {
            return "预览：正在等待服务端关系与形态信息…";
        }
        return MindPersonalityPromptPolicy.previewSummary(
                currentProfile(), this.authoritativeSnapshot.affectionStage(), formContext());
    }

    private MindPersonalityDescriptor.Description currentDescription() {
        String affectionStage = this.authoritativeSnapshot == null
                ? "" : this.authoritativeSnapshot.affectionStage();
        return MindPersonalityDescriptor.describe(
                currentProfile(), currentStyleTraits(), affectionStage, formContext());
    }

    /**
     * Checks run in order: no snapshot or archived, then human form, then body stage. The stage
     * test is a case-insensitive substring match, so a stage such as "dormant_seed" also counts as
     * unavailable.
     */
    private MindPersonalityPromptPolicy.FormContext formContext() {
        if (this.authoritativeSnapshot == null || this.authoritativeSnapshot.archived()) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        if (this.authoritativeSnapshot.humanForm()) {
            return MindPersonalityPromptPolicy.FormContext.MIND_GIRL;
        }
        String body = this.authoritativeSnapshot.bodyStage().toUpperCase(Locale.ROOT);
        if (body.contains("DORMANT") || body.contains("DEAD")
                || body.contains("REMNANT") || body.contains("RECOVERY")
                || body.contains("UNLOADED")) {
            return MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        }
        return MindPersonalityPromptPolicy.FormContext.PROTO;
    }

    /**
     * A first fill starts from ClientData.viewedMindIndex clamped into range: with three minds, a
     * value of 5 gives 2 and -1 gives 0. An index past the end of a shrunk list moves to the last
     * entry.
     */
    private void refreshCandidateIndex() {
        var minds = SporeaiClient.ClientData.minds;
        if (minds.isEmpty()) {
            this.candidateMindIndex = -1;
        } else if (this.candidateMindIndex < 0) {
            this.candidateMindIndex = Math.min(
                    Math.max(0, SporeaiClient.ClientData.viewedMindIndex), minds.size() - 1);
        } else if (this.candidateMindIndex >= minds.size()) {
            this.candidateMindIndex = minds.size() - 1;
        }
    }

    private Sporeai.MindListEntry candidateMind() {
        var minds = SporeaiClient.ClientData.minds;
        if (this.candidateMindIndex >= 0 && this.candidateMindIndex < minds.size()) {
            return minds.get(this.candidateMindIndex);
        }
        return null;
    }

    /**
     * Recomputed after every handler and every poll instead of tracking changes. The save button
     * needs both editing rights and a non-empty diff. During confirmation only the three switch
     * buttons remain visible.
     */
    private void updateButtonState() {
        Sporeai.MindListEntry candidate = candidateMind();
        boolean confirming = this.state == State.DIRTY_CONFIRM;
        boolean editable = this.state == State.READY_EDITABLE;
        boolean basePage = this.page == Page.BASE;
        boolean customPage = this.page == Page.CUSTOM;

        if (this.candidateButton != null) {
            this.candidateButton.f_93623_ = !confirming && !SporeaiClient.ClientData.minds.isEmpty();
            this.candidateButton.m_93666_(Component.m_237113_(candidateLabel(candidate)));
        }
        if (this.selectButton != null) {
            this.selectButton.f_93623_ = !confirming && candidate != null
                    && !candidate.mindUuid().isBlank() && !candidate.mindUuid().equals(this.targetMindUuid);
        }
        if (this.pageButton != null) {
            this.pageButton.f_93624_ = !confirming;
            this.pageButton.f_93623_ = !confirming;
            this.pageButton.m_93666_(Component.m_237113_(basePage ? "页面：基础七轴 → 自定义表达" : "页面：自定义表达 → 基础七轴"));
        }

        // Sliders are shown on the base page even in read-only states but are active only when the
        // form is editable.
        setAxisState(basePage && !confirming, editable && basePage && !confirming);
        setCustomState(customPage && !confirming, editable && customPage && !confirming);

        if (this.saveButton != null) {
            this.saveButton.f_93624_ = !confirming;
            this.saveButton.f_93623_ = editable && isDirty();
        }
        if (this.resetButton != null) {
            this.resetButton.f_93624_ = !confirming;
            this.resetButton.f_93623_ = editable;
        }
        if (this.backButton != null) {
            this.backButton.f_93624_ = !confirming;
            this.backButton.f_93623_ = !confirming;
        }
        if (this.saveSwitchButton != null) {
            this.saveSwitchButton.f_93624_ = confirming;
            this.saveSwitchButton.f_93623_ = confirming;
        }
        if (this.discardSwitchButton != null) {
            this.discardSwitchButton.f_93624_ = confirming;
            this.discardSwitchButton.f_93623_ = confirming;
        }
        if (this.cancelSwitchButton != null) {
            this.cancelSwitchButton.f_93624_ = confirming;
            this.cancelSwitchButton.f_93623_ = confirming;
        }
    }

    private void setAxisState(boolean visible, boolean active) {
        for (IntSlider slider : new IntSlider[] {this.yandereSlider, this.tsundereSlider, this.aloofSlider,
                this.gentleSlider, this.sharpTongueSlider, this.dominantSlider, this.fungalToneSlider}) {
            if (slider != null) {
                slider.f_93624_ = visible;
                slider.f_93623_ = active;
            }
        }
        if (this.replyColorButton != null) {
            this.replyColorButton.f_93624_ = visible;
            this.replyColorButton.f_93623_ = active;
        }
    }

    private void setCustomState(boolean visible, boolean editable) {
        if (this.presetButton != null) {
            this.presetButton.f_93624_ = visible;
            this.presetButton.f_93623_ = visible;
        }
        if (this.addPresetButton != null) {
            this.addPresetButton.f_93624_ = visible;
            this.addPresetButton.f_93623_ = visible && editable;
        }
        if (this.customStyleEdit != null) {
            this.customStyleEdit.f_93624_ = visible;
            this.customStyleEdit.m_94186_(visible && editable);
        }
        if (this.addCustomButton != null) {
            this.addCustomButton.f_93624_ = visible;
            this.addCustomButton.f_93623_ = visible && editable;
        }
        for (int i = 0; i < this.styleNames.length; i++) {
            boolean rowVisible = visible && this.styleNames[i] != null && !this.styleNames[i].isBlank();
            if (this.styleStrengthSliders[i] != null) {
                this.styleStrengthSliders[i].f_93624_ = rowVisible;
                this.styleStrengthSliders[i].f_93623_ = rowVisible && editable;
            }
            if (this.styleRemoveButtons[i] != null) {
                this.styleRemoveButtons[i].f_93624_ = rowVisible;
                this.styleRemoveButtons[i].f_93623_ = rowVisible && editable;
            }
        }
        if (this.advancedScriptEdit != null) {
            this.advancedScriptEdit.f_93624_ = visible;
            this.advancedScriptEdit.m_94186_(visible && editable);
        }
        // Import and dismiss stay visible on the custom page but are active only when their
        // actions would be accepted.
        boolean migrationReady = visible && editable && this.authoritativeSnapshot != null
                && this.authoritativeSnapshot.legacyImportAvailable() && !isDirty();
        if (this.importLegacyButton != null) {
            this.importLegacyButton.f_93624_ = visible;
            this.importLegacyButton.f_93623_ = migrationReady;
        }
        if (this.dismissLegacyButton != null) {
            this.dismissLegacyButton.f_93624_ = visible;
            this.dismissLegacyButton.f_93623_ = migrationReady;
        }
    }

    private String candidateLabel(Sporeai.MindListEntry candidate) {
        if (candidate == null) {
            return "候选心智：无可用心智";
        }
        // Uses the server's short id when present, otherwise the first 8 characters of the UUID.
        String shortId = candidate.shortId().isBlank()
                ? shortUuid(candidate.mindUuid()) : candidate.shortId();
        String suffix = candidate.mindUuid().equals(this.targetMindUuid)
                ? " · 已选择" : " · 点击此栏浏览";
        return "候选心智：" + candidate.name() + " #" + shortId + suffix;
    }

    private String targetLabel() {
        if (this.targetMindUuid.isBlank()) {
            return "未选择目标";
        }
        if (this.authoritativeSnapshot != null && !this.authoritativeSnapshot.mindName().isBlank()) {
            return this.authoritativeSnapshot.mindName() + " #"
                    + this.authoritativeSnapshot.shortId();
        }
        return "Mind #" + shortUuid(this.targetMindUuid);
    }

    /**
     * UUIDs of 8 characters or fewer are returned unchanged; a standard 36-character UUID is cut
     * to its first 8.
     */
    private static String shortUuid(String uuid) {
        if (uuid == null) return "";
        return uuid.length() <= 8 ? uuid : uuid.substring(0, 8);
    }

    private String stateText() {
        return switch (this.state) {
            case NO_TARGET -> "未选择目标";
            case LOADING -> "读取中";
            case READY_READ_ONLY -> "只读";
            case READY_EDITABLE -> "可编辑";
            case SAVING -> "保存中";
            case STALE -> "版本已变化";
            case DIRTY_CONFIRM -> "等待切换确认";
            case ERROR -> "错误";
        };
    }

    /**
     * Empty override: this hook draws nothing, because renderForm paints its own panel.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same placement formula as initForm. The drawn panel is 460 by 406, with the header band
        // filled from top+60 to top+132.
        int left = this.f_96543_ / 2 - 230;
        int top = Math.max(4, this.f_96544_ / 2 - 203);
        int right = left + 460;
        int bottom = top + 406;
        graphics.m_280509_(left, top, right, bottom, 0xE0141712);
        graphics.m_280509_(left, top, right, top + 3, 0xFF8C3D2E);
        graphics.m_280509_(left, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.m_280509_(left + 12, top + 60, right - 12, top + 132, 0xB625211A);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 9, 0xFFE7D8B8);
        graphics.m_280653_(this.f_96547_,
                Component.m_237113_("候选浏览 ≠ 目标选择 ≠ ActiveMind；编辑永远绑定精确 MindId"),
                this.f_96543_ / 2, top + 22, 0xFF9DA57A);

        graphics.m_280614_(this.f_96547_, Component.m_237113_("编辑目标：" + targetLabel()), left + 22, top + 64,
                0xFFD98B73, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("状态：" + stateText()), left + 334, top + 64,
                this.state == State.ERROR || this.state == State.STALE ? 0xFFE38A78 : 0xFFBFC58F, false);
        MindPersonalityDescriptor.Description description = currentDescription();
        graphics.m_280614_(this.f_96547_,
                Component.m_237113_("整体：" + description.headline()),
                left + 22, top + 80, 0xFFC0C88D, false);
        // Cut to a width of 406 so the summary stays inside the panel.
        String descriptorSummary = this.f_96547_.m_92834_(description.summary(), 406);
        graphics.m_280614_(this.f_96547_, Component.m_237113_(descriptorSummary), left + 22, top + 94,
                0xFF9DA57A, false);
        boolean advancedScriptEnabled = this.advancedScriptEdit != null
                && !this.advancedScriptEdit.m_94155_().isBlank();
        String importState = this.authoritativeSnapshot == null
                ? "-" : this.authoritativeSnapshot.legacyImportState().name();
        graphics.m_280614_(this.f_96547_,
                Component.m_237113_("高级剧本：" + (advancedScriptEnabled ? "已启用" : "未启用")
                        + " · 旧模板：" + importState),
                left + 22, top + 108, 0xFF8F9870, false);
        graphics.m_280653_(this.f_96547_, Component.m_237113_(this.statusMessage),
                this.f_96543_ / 2, top + 122,
                this.state == State.ERROR || this.state == State.STALE ? 0xFFE38A78 : 0xFFB8AE96);

        if (this.page == Page.BASE) {
            String preview = this.f_96547_.m_92834_(previewSummary(), 406);
            graphics.m_280614_(this.f_96547_, Component.m_237113_("本地预览：" + preview), left + 22, top + 274,
                    0xFFB8AE96, false);
            if (this.authoritativeSnapshot != null) {
                graphics.m_280614_(this.f_96547_,
                        Component.m_237113_("好感阶段：" + this.authoritativeSnapshot.affectionStage()
                                + " · 形态：" + this.authoritativeSnapshot.bodyStage()
                                + " · revision " + this.expectedRevision),
                        left + 22, top + 290, 0xFF8F9870, false);
            }
        } else {
            graphics.m_280614_(this.f_96547_, Component.m_237113_("高级描述（单行安全文本）："),
                    left + 22, top + 300, 0xFFBFC58F, false);
            String script = this.advancedScriptEdit == null ? "" : this.advancedScriptEdit.m_94155_();
            // Counts code points so each character counts once, including characters outside the
            // basic plane; above 160 the counter is drawn in the error colour.
            int scriptCount = script.codePointCount(0, script.length());
            int counterColor = scriptCount > 160
                    ? 0xFFE38A78 : 0xFF8F9870;
            graphics.m_280614_(this.f_96547_,
                    Component.m_237113_(scriptCount + "/160"),
                    right - 62, top + 300, counterColor, false);
        }
        graphics.m_280653_(this.f_96547_,
                Component.m_237113_("人格只控制表达；关系、生命周期、身体事实与世界动作权限仍由服务端权威决定。"),
                this.f_96543_ / 2, top + 362, 0xFF6F775E);

        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The back button calls this too, so leaving always opens the monitor screen and never sends a
     * save.
     */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(new MindMonitorScreen());
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Integer wrapper over the vanilla slider: the double in f_93577_ is kept in step with
     * integerValue, and only user drags fire the callback.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private String label;
        private final int min;
        private final int max;
        private final Runnable onChanged;
        private int integerValue;

        private IntSlider(int x, int y, int width, int height, String label,
                          int min, int max, int initial, Runnable onChanged) {
            // The superclass gets a normalized start value, which is then recomputed from the
            // clamped integer: 150 on 0–100 becomes 100 and 1.0.
            super(x, y, width, height, Component.m_237119_(), normalize(initial, min, max));
            this.label = label;
            this.min = min;
            this.max = max;
            this.onChanged = onChanged;
            this.integerValue = clamp(initial, min, max);
            this.f_93577_ = normalize(this.integerValue, min, max);
            this.m_5695_();
        }

        int intValue() { return this.integerValue; }

        /**
         * Does not run onChanged, so filling the controls from a snapshot never marks the form as
         * locally changed.
         */
        void setIntValue(int value) {
            this.integerValue = clamp(value, this.min, this.max);
            this.f_93577_ = normalize(this.integerValue, this.min, this.max);
            this.m_5695_();
        }

        void setLabel(String label) {
            this.label = label == null ? "" : label;
            this.m_5695_();
        }

        @Override
        protected void m_5695_() {
            String safeLabel = this.label == null ? "" : this.label;
            this.m_93666_(Component.m_237113_(safeLabel + "：" + this.integerValue));
        }

        @Override
        protected void m_5697_() {
            // Maps the fraction back to an integer: 0.847 on 0–100 rounds to 85. A drag that
            // leaves the integer unchanged only refreshes the label and does not fire the
            // callback.
            int next = clamp((int) Math.round(this.min + (this.max - this.min) * this.f_93577_), this.min, this.max);
            if (next == this.integerValue) {
                this.m_5695_();
                return;
            }
            this.integerValue = next;
            this.m_5695_();
            if (this.onChanged != null) {
                this.onChanged.run();
            }
        }

        private static double normalize(int value, int min, int max) {
            // A zero or inverted range has no usable position, so the fraction is pinned to 0.0
            // instead of dividing by zero.
            if (max <= min) return 0.0;
            return (double) (clamp(value, min, max) - min) / (max - min);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }
    }

    private static final class PersonalityButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private PersonalityButton(int x, int y, int width, int height, Component message,
                                   Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            // Inactive buttons never run their action, even if a press reaches them, which backs
            // up the flags set in updateButtonState.
            if (this.f_93623_) {
                this.onPress.run();
            }
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // Inactive buttons use a fixed grey whatever the hover state. Primary buttons get a
            // reddish palette and others an olive one.
            boolean highlighted = this.m_198029_() && this.f_93623_;
            int background = !this.f_93623_ ? 0xAA24251F
                    : highlighted ? (this.primary ? 0xEE6E352A : 0xDD555E35)
                    : (this.primary ? 0xDD4D2922 : 0xCC343923);
            int border = !this.f_93623_ ? 0xFF56564B
                    : highlighted ? 0xFFE0A174
                    : (this.primary ? 0xFF9B4E3B : 0xFF747F49);
            // A filled background, then four one-pixel border strips; the text is centred with a
            // vertical offset of (height - 8) / 2, which is 7 for a height of 22.
            graphics.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, background);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + this.f_93618_, this.m_252907_() + 1, border);
            graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            graphics.m_280509_(this.m_252754_(), this.m_252907_(),
                    this.m_252754_() + 1, this.m_252907_() + this.f_93619_, border);
            graphics.m_280509_(this.m_252754_() + this.f_93618_ - 1, this.m_252907_(),
                    this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, border);
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, this.m_6035_(),
                    this.m_252754_() + this.f_93618_ / 2,
                    this.m_252907_() + (this.f_93619_ - 8) / 2,
                    this.f_93623_ ? 0xFFE8DCC2 : 0xFF858578);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            this.m_168802_(output);
        }
    }
}
