/*
 * Shows and edits which provider profile and request profile a single mind uses, keeping a local
 * selection that is compared against the last server snapshot. initForm shows any cached snapshot
 * and asks the server for a fresh one; each tick m_86600_ first consumes a pending result from
 * SporeaiClient.ClientData, then applies any new snapshot object, then refreshes the buttons.
 * Saving sends the chosen ids with the snapshot's revision; success keeps the screen in SAVING
 * until the next snapshot arrives, while a STALE_REVISION reply triggers a reload. The state field
 * gates every edit action, and updateButtonState mirrors it onto the buttons.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** 心智级 AI 路由页：选择独立 AI 来源与请求策略，并保存回服务端。 */
public final class MindAIProfileScreen extends MindResponsiveFormScreen {
    /**
     * Only READY_EDITABLE allows cycling, managing and saving; SAVING is held from the save
     * request until a new snapshot arrives, and STALE lasts from a STALE_REVISION reply until the
     * re-requested snapshot is applied.
     */
    private enum State { LOADING, READY_READ_ONLY, READY_EDITABLE, SAVING, STALE, ERROR }

    /**
     * An empty profileId is the inherit-the-server-global entry, which is always placed first in
     * each choice list.
     */
    private record ProfileChoice(String profileId, String label, String detail) { }

    /**
     * Never null; the constructor turns null into "", which requestSnapshot then reports as an
     * invalid id.
     */
    private final String mindUuid;
    private final String fallbackMindName;

    private State state = State.LOADING;
    /**
     * currentSnapshot supplies the data the screen reads, while observedSnapshot is only compared
     * by reference in m_86600_ to detect that ClientData holds a newer object.
     */
    private MindAIProfilePayloads.SyncMindAIProfilePayload currentSnapshot;
    private MindAIProfilePayloads.SyncMindAIProfilePayload observedSnapshot;
    private List<ProfileChoice> providerChoices = List.of();
    private List<ProfileChoice> requestChoices = List.of();
    /**
     * Empty means inherit the server-global profile; these hold the unsaved selection that isDirty
     * compares with currentSnapshot.
     */
    private String selectedProviderProfileId = "";
    private String selectedRequestProfileId = "";
    /**
     * Revision of the snapshot the edit is based on, sent with the save request so the server can
     * answer STALE_REVISION.
     */
    private long expectedRevision;
    private String statusMessage = "正在读取服务端配置…";

    private ProfileButton providerButton;
    private ProfileButton requestButton;
    private ProfileButton manageButton;
    private ProfileButton saveButton;
    private ProfileButton reloadButton;
    private ProfileButton backButton;

    public MindAIProfileScreen(String mindUuid, String mindName) {
        super(Component.m_237113_("心智 AI 配置"));
        this.mindUuid = mindUuid == null ? "" : mindUuid;
        this.fallbackMindName = mindName == null || mindName.isBlank() ? "心智" : mindName;
    }

    @Override protected int formWidth() { return 396; }
    @Override protected int formHeight() { return 346; }

    @Override
    protected void initForm() {
        // Half of f_96543_ minus 190 centres the 380-wide panel that renderForm draws (right = ox
        // + 380); the top is clamped to at least 6.
        int ox = f_96543_ / 2 - 190;
        int oy = Math.max(6, f_96544_ / 2 - 165);

        providerButton = m_142416_(new ProfileButton(ox + 26, oy + 96, 328, 22,
                Component.m_237113_("AI 来源：读取中…"), () -> cycleProvider(1), false));
        requestButton = m_142416_(new ProfileButton(ox + 26, oy + 130, 328, 22,
                Component.m_237113_("请求策略：读取中…"), () -> cycleRequest(1), false));
        manageButton = m_142416_(new ProfileButton(ox + 26, oy + 226, 156, 22,
                Component.m_237115_("spore_ai.tokens.manage_profiles"), this::openProviderManager, false));
        m_142416_(new ProfileButton(ox + 198, oy + 226, 156, 22,
                Component.m_237115_("spore_ai.tokens.title"),
                () -> Minecraft.m_91087_().m_91152_(new TokenUsageScreen(this, mindUuid)), false));
        saveButton = m_142416_(new ProfileButton(ox + 26, oy + 260, 154, 24,
                Component.m_237113_("保存此心智 AI 选择"), this::saveSelection, true));
        reloadButton = m_142416_(new ProfileButton(ox + 190, oy + 260, 76, 24,
                Component.m_237113_("刷新"), this::reloadSnapshot, false));
        backButton = m_142416_(new ProfileButton(ox + 276, oy + 260, 78, 24,
                Component.m_237113_("返回"), this::m_7379_, false));

        // Drops any result left from an earlier visit, so m_86600_ does not apply it to this
        // session.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        MindAIProfilePayloads.SyncMindAIProfilePayload cached = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        // The cached snapshot fills labels and choices at once, but the request below resets the
        // state to LOADING, so editing stays disabled until m_86600_ applies a snapshot object
        // other than this one.
        if (cached != null) applySnapshot(cached);
        requestSnapshot(false);
        updateButtonState();
    }

    @Override
    public void m_86600_() {
        // The result is handled before the snapshot so that a save success (leaving SAVING) is in
        // place when the synced snapshot is applied, letting applySnapshot report a successful
        // save.
        MindAIProfilePayloads.MindAIProfileResultPayload result = SporeaiClient.ClientData.mindAIProfileResult(mindUuid);
        if (result != null) {
            handleServerResult(result);
            SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
            // After a STALE_REVISION the snapshot is not applied in the same tick; the re-request
            // sent in handleServerResult is picked up on a later tick.
            if (state == State.STALE) {
                updateButtonState();
                return;
            }
        }
        MindAIProfilePayloads.SyncMindAIProfilePayload snapshot = SporeaiClient.ClientData.mindAIProfile(mindUuid);
        if (snapshot != null && snapshot != observedSnapshot) applySnapshot(snapshot);
        updateButtonState();
    }

    /**
     * With preserveStaleState true the current state and message are kept while the request is
     * sent; the shown callers pass false, which resets to LOADING.
     */
    private void requestSnapshot(boolean preserveStaleState) {
        if (mindUuid.isBlank()) {
            state = State.ERROR;
            statusMessage = "无效的心智标识";
            return;
        }
        if (!preserveStaleState) {
            state = State.LOADING;
            statusMessage = "正在读取服务端配置…";
        }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
    }

    private void reloadSnapshot() { requestSnapshot(false); }

    private void openProviderManager() {
        Minecraft.m_91087_().m_91152_(new MindAIProviderProfileEditorScreen(this));
    }

    private void applySnapshot(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        // Snapshots for other minds are ignored, since ClientData is read per mind id but the
        // payload carries its own id.
        if (snapshot == null || !mindUuid.equals(snapshot.mindUuid())) return;
        // The state before the update chooses the status message below: coming from SAVING it
        // reports a successful save, from STALE a refresh.
        State previous = state;
        observedSnapshot = snapshot;
        currentSnapshot = snapshot;
        expectedRevision = snapshot.revision();
        // Applying a snapshot discards any unsaved selection and returns it to the server's
        // values.
        selectedProviderProfileId = snapshot.providerProfileId();
        selectedRequestProfileId = snapshot.requestProfileId();
        // Choices are rebuilt from this snapshot, so the current ids are always present in them.
        providerChoices = providerChoices(snapshot);
        requestChoices = requestChoices(snapshot);
        if (snapshot.archived() || !snapshot.editable()) {
            state = State.READY_READ_ONLY;
            statusMessage = snapshot.archived()
                    ? "该心智已永久死亡并归档；生前 AI 记录仅供查看，运行时已停用"
                    : "当前账号只有查看权限";
        } else {
            state = State.READY_EDITABLE;
            statusMessage = previous == State.SAVING ? "保存成功"
                    : previous == State.STALE ? "已刷新为服务端最新版本" : "可修改并保存";
        }
    }

    private void saveSelection() {
        // Ignored unless editable with a snapshot; the save button is also disabled in those cases
        // by updateButtonState.
        if (state != State.READY_EDITABLE || currentSnapshot == null) return;
        state = State.SAVING;
        statusMessage = "正在保存…";
        expectedRevision = currentSnapshot.revision();
        // Clearing before sending means the next result m_86600_ reads is the reply to this
        // request.
        SporeaiClient.ClientData.clearMindAIProfileResult(mindUuid);
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(
                mindUuid, selectedProviderProfileId, selectedRequestProfileId, expectedRevision));
        updateButtonState();
    }

    private void handleServerResult(MindAIProfilePayloads.MindAIProfileResultPayload result) {
        if (result == null || !mindUuid.equals(result.mindUuid())) return;
        // Success does not end saving: the state stays SAVING until the updated snapshot arrives
        // and applySnapshot turns it into READY_EDITABLE with a success message.
        if (result.success()) {
            state = State.SAVING;
            statusMessage = "服务端已接受，正在同步…";
            return;
        }
        // A revision conflict re-requests the snapshot directly rather than through
        // requestSnapshot, so the STALE state and its message survive until the fresh snapshot is
        // applied.
        if ("STALE_REVISION".equals(result.reasonCode())) {
            state = State.STALE;
            statusMessage = "配置已被其他操作更新，正在重新读取…";
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mindUuid));
            return;
        }
        state = State.ERROR;
        statusMessage = switch (result.reasonCode()) {
            case "NO_PERMISSION" -> "你没有修改此心智 AI 配置的权限";
            case "ARCHIVED_MIND" -> "该心智已归档，只能查看";
            case "PROFILE_NOT_FOUND" -> "所选独立 AI 配置不存在或不完整，请管理员修复后刷新";
            case "MIND_NOT_FOUND" -> "该心智已不存在或不可见";
            default -> "保存失败：" + result.reasonCode();
        };
    }

    private void cycleProvider(int direction) {
        // With one choice or fewer there is nothing to cycle to, matching the button being
        // disabled in that case.
        if (state != State.READY_EDITABLE || providerChoices.size() <= 1) return;
        int index = indexOf(providerChoices, selectedProviderProfileId);
        // An id not found in the list is treated as index 0; floorMod wraps both ways, e.g. 3
        // choices at index 2 with direction 1 give (2 + 1) mod 3 = 0, and direction -1 from 0
        // gives 2.
        index = Math.floorMod((index < 0 ? 0 : index) + direction, providerChoices.size());
        selectedProviderProfileId = providerChoices.get(index).profileId();
        updateButtonState();
    }

    private void cycleRequest(int direction) {
        if (state != State.READY_EDITABLE || requestChoices.size() <= 1) return;
        int index = indexOf(requestChoices, selectedRequestProfileId);
        index = Math.floorMod((index < 0 ? 0 : index) + direction, requestChoices.size());
        selectedRequestProfileId = requestChoices.get(index).profileId();
        updateButtonState();
    }

    /**
     * f_93623_ is the flag ProfileButton checks before running its action and uses to pick its
     * colours; null checks cover calls made before initForm has created the buttons.
     */
    private void updateButtonState() {
        boolean editable = state == State.READY_EDITABLE;
        if (providerButton != null) {
            providerButton.f_93623_ = editable && providerChoices.size() > 1;
            providerButton.m_93666_(Component.m_237113_("AI 来源：" + compact(providerLabel())));
        }
        if (requestButton != null) {
            requestButton.f_93623_ = editable && requestChoices.size() > 1;
            requestButton.m_93666_(Component.m_237113_("请求策略：" + compact(requestLabel())));
        }
        if (manageButton != null) manageButton.f_93623_ = editable;
        // Saving needs a change: the button stays disabled while both selected ids equal the
        // snapshot's ids.
        if (saveButton != null) saveButton.f_93623_ = editable && isDirty();
        // Reloading is blocked only while saving, so a pending save result is not overtaken by a
        // reload; it stays usable in ERROR and STALE.
        if (reloadButton != null) reloadButton.f_93623_ = state != State.SAVING;
        if (backButton != null) backButton.f_93623_ = true;
    }

    private boolean isDirty() {
        return currentSnapshot != null
                && (!selectedProviderProfileId.equals(currentSnapshot.providerProfileId())
                || !selectedRequestProfileId.equals(currentSnapshot.requestProfileId()));
    }

    /**
     * Builds the inherit entry, then one entry per server option labelled by display name or, if
     * blank, by profile id, with the public model name as detail.
     */
    private List<ProfileChoice> providerChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        ArrayList<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("", "继承服务器全局 AI", ""));
        for (MindAIProfilePayloads.ProviderOption option : snapshot.providerOptions()) {
            String label = option.displayName().isBlank() ? option.profileId() : option.displayName();
            choices.add(new ProfileChoice(option.profileId(), label, option.publicModelName()));
        }
        // When the mind's current profile is not among the offered options it is appended, so the
        // current selection still has a label and cycling can return to it.
        if (!snapshot.providerProfileId().isBlank() && indexOf(choices, snapshot.providerProfileId()) < 0) {
            String label = snapshot.providerDisplayName().isBlank()
                    ? "当前独立 AI（服务器已移除或配置不完整）" : snapshot.providerDisplayName();
            choices.add(new ProfileChoice(snapshot.providerProfileId(), label, snapshot.providerPublicModelName()));
        }
        // The result is an unmodifiable list.
        return List.copyOf(choices);
    }

    private List<ProfileChoice> requestChoices(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        ArrayList<ProfileChoice> choices = new ArrayList<>();
        choices.add(new ProfileChoice("", "继承服务器全局请求策略", ""));
        for (MindAIProfilePayloads.RequestOption option : snapshot.requestOptions()) {
            String label = option.displayName().isBlank() ? option.profileId() : option.displayName();
            // A cap of zero or less shows no detail; a cap of 4096 shows "上限 4096".
            String detail = option.maxOutputTokensCap() > 0 ? "上限 " + option.maxOutputTokensCap() : "";
            choices.add(new ProfileChoice(option.profileId(), label, detail));
        }
        if (!snapshot.requestProfileId().isBlank() && indexOf(choices, snapshot.requestProfileId()) < 0) {
            String label = snapshot.requestDisplayName().isBlank()
                    ? "当前策略（服务器已移除）" : snapshot.requestDisplayName();
            choices.add(new ProfileChoice(snapshot.requestProfileId(), label, ""));
        }
        return List.copyOf(choices);
    }

    /**
     * Selected entry found gives "label · detail", or just the label when the detail is blank; the
     * snapshot-based fallbacks cover an id missing from the choices or the period before any
     * snapshot.
     */
    private String providerLabel() {
        ProfileChoice selected = choice(providerChoices, selectedProviderProfileId);
        if (selected != null) {
            return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
        }
        if (currentSnapshot == null) return "读取中…";
        if (!currentSnapshot.providerPublicModelName().isBlank()) {
            return currentSnapshot.providerDisplayName() + " · " + currentSnapshot.providerPublicModelName();
        }
        return currentSnapshot.providerDisplayName().isBlank()
                ? "继承服务器全局 AI" : currentSnapshot.providerDisplayName();
    }

    private String requestLabel() {
        ProfileChoice selected = choice(requestChoices, selectedRequestProfileId);
        if (selected != null) {
            return selected.detail().isBlank() ? selected.label() : selected.label() + " · " + selected.detail();
        }
        if (currentSnapshot == null) return "读取中…";
        return currentSnapshot.requestDisplayName().isBlank()
                ? "继承服务器全局请求策略" : currentSnapshot.requestDisplayName();
    }

    private String modeNotice() {
        if (currentSnapshot == null) return "正在确认此心智的 AI 来源…";
        // For an archived mind the message depends on whether any provider name or model name is
        // still recorded in the snapshot.
        if (currentSnapshot.archived()) {
            if (currentSnapshot.providerDisplayName().isBlank()
                    && currentSnapshot.providerPublicModelName().isBlank()) {
                return "该心智已归档：当前没有可运行的独立 AI，后续世界心智使用服务器全局 AI。";
            }
            return "该心智已归档：生前独立 AI 记录仍保留，但运行时已经停止生效。";
        }
        if (selectedProviderProfileId.isBlank()) {
            return "当前心智正在继承服务器全局 AI。启用独立 AI 后，全局供应商、API 地址、API 密钥与模型不再影响它。";
        }
        return "独立 AI 已启用：服务器全局 AI 不再影响此心智。选择“继承服务器全局 AI”可恢复继承。";
    }

    private String profileAvailabilityNotice() {
        if (currentSnapshot == null) return "";
        // Size one or less means only the inherit entry exists, i.e. the server offers no provider
        // profiles.
        if (providerChoices.size() <= 1) {
            return "服务器尚未创建独立 AI 配置；管理员可点击“管理独立 AI 配置（仅管理员）”创建。";
        }
        return "点击 AI 来源可循环安全选项；管理员可在下方创建或编辑独立配置。";
    }

    private String lifecycleNoticePrimary() {
        return "普通死亡或同 MindId 复活会继续保留该心智的独立 AI。";
    }

    private String lifecycleNoticePermanent() {
        return "永久死亡后，该心智的独立 AI 将停止生效；新生成的世界心智默认继承服务器全局 AI。";
    }

    private String compact(String text) {
        // Null becomes empty; the text and a limit of 336 go to the client font so labels stay
        // within the 328-wide buttons and the panel.
        return Minecraft.m_91087_().f_91062_.m_92834_(text == null ? "" : text, 336);
    }

    /**
     * Linear search by profileId; returns -1 for a null id or when nothing matches, and the first
     * match when ids repeat.
     */
    private static int indexOf(List<ProfileChoice> choices, String profileId) {
        if (profileId == null) return -1;
        for (int i = 0; i < choices.size(); i++) {
            if (profileId.equals(choices.get(i).profileId())) return i;
        }
        return -1;
    }

    private static ProfileChoice choice(List<ProfileChoice> choices, String profileId) {
        int index = indexOf(choices, profileId);
        return index < 0 ? null : choices.get(index);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // 背景由 renderForm 自行绘制。
    }

    @Override
    protected void renderForm(GuiGraphics g, int mx, int my, float pt) {
        // Same origin as in initForm, so the drawn panel lines up with the buttons placed there.
        int ox = f_96543_ / 2 - 190, oy = Math.max(6, f_96544_ / 2 - 165);
        int right = ox + 380, bottom = oy + 330;
        g.m_280509_(ox, oy, right, bottom, 0xE0141712);
        g.m_280509_(ox, oy, right, oy + 3, 0xFF8C3D2E);
        g.m_280509_(ox, bottom - 3, right, bottom, 0xFF4C542E);

        // Inner box behind the notice area, from oy + 46 down to oy + 218, above the manage
        // buttons at oy + 226.
        g.m_280509_(ox + 14, oy + 46, right - 14, oy + 218, 0xB625211A);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, oy + 12, 0xFFE7D8B8);
        // The snapshot's name wins when present; the constructor's name covers the loading period
        // and a blank server name.
        String name = currentSnapshot == null || currentSnapshot.mindName().isBlank()
                ? fallbackMindName : currentSnapshot.mindName();
        g.m_280653_(f_96547_, Component.m_237113_(name + "  ·  #" + shortUuid()),
                f_96543_ / 2, oy + 28, 0xFFD98B73);

        // ERROR and STALE use a separate colour from the other states, here and for the status
        // message.
        g.m_280614_(f_96547_, Component.m_237113_("状态：" + stateText()), ox + 26, oy + 54,
                state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFBFC58F, false);
        g.m_280614_(f_96547_, Component.m_237113_("权限模式：" + permissionText()),
                ox + 26, oy + 70, 0xFF9DA57A, false);
        g.m_280614_(f_96547_, Component.m_237113_("配置版本："
                        + (currentSnapshot == null ? "-" : currentSnapshot.revision())),
                ox + 246, oy + 70, 0xFF7F8769, false);

        // Notice colour follows the local selection, so it changes as soon as the provider is
        // cycled, before saving.
        g.m_280653_(f_96547_, Component.m_237113_(compact(modeNotice())), f_96543_ / 2, oy + 160,
                selectedProviderProfileId.isBlank() ? 0xFFB8AE96 : 0xFFE0A174);
        g.m_280653_(f_96547_, Component.m_237113_(compact(profileAvailabilityNotice())), f_96543_ / 2, oy + 178,
                providerChoices.size() <= 1 ? 0xFFD19B86 : 0xFF8F9870);
        g.m_280653_(f_96547_, Component.m_237113_(compact(lifecycleNoticePrimary())), f_96543_ / 2, oy + 194,
                0xFF8F9870);
        g.m_280653_(f_96547_, Component.m_237113_(compact(lifecycleNoticePermanent())), f_96543_ / 2, oy + 210,
                0xFFD19B86);
        g.m_280653_(f_96547_, Component.m_237113_(statusMessage), f_96543_ / 2, oy + 294,
                state == State.ERROR || state == State.STALE ? 0xFFE38A78 : 0xFFB8AE96);
        g.m_280653_(f_96547_, Component.m_237113_("此页面只修改该 MindId 的 AI 路由，不会切换当前对话心智"),
                f_96543_ / 2, oy + 312, 0xFF6F775E);
        // Widgets are drawn last so they appear over the panel fills.
        renderFormWidgets(g, mx, my, pt);
    }

    private String stateText() {
        return switch (state) {
            case LOADING -> "读取中";
            case READY_READ_ONLY -> "只读";
            case READY_EDITABLE -> "可编辑";
            case SAVING -> "保存中";
            case STALE -> "版本已变化";
            case ERROR -> "错误";
        };
    }

    private String permissionText() {
        if (currentSnapshot == null) return "读取中";
        // Any mode string other than the three listed, including an unknown one, falls into the
        // default label.
        return switch (currentSnapshot.permissionMode()) {
            case "OP_ONLY" -> "仅管理员";
            case "GLOBAL_ALLOWLIST" -> "管理员 + 全局授权";
            case "PER_MIND_ALLOWLIST" -> "管理员 + 此心智授权";
            default -> "管理员 + 授权玩家";
        };
    }

    private String shortUuid() {
        // Ids of eight characters or fewer are shown whole; longer ones are cut to the first
        // eight.
        return mindUuid.length() <= 8 ? mindUuid : mindUuid.substring(0, 8);
    }

    @Override
    public void m_7379_() {
        // Used by the back button as well, so both routes open a new MindMonitorScreen.
        Minecraft.m_91087_().m_91152_(new MindMonitorScreen());
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Button whose action and look depend on f_93623_; primary only changes colours and is set for
     * the save button.
     */
    private static final class ProfileButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private ProfileButton(int x, int y, int width, int height, Component message,
                              Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            // The action runs only while f_93623_ is true, so a disabled button cannot trigger a
            // save or cycle even if pressed.
            if (f_93623_) onPress.run();
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // Hover counts only on an enabled button; disabled buttons get a fixed fill, border
            // and text colour.
            boolean hovered = m_198029_() && f_93623_;
            int fill = !f_93623_ ? 0xAA24251F : hovered ? primary ? 0xEE6E352A : 0xDD555E35
                    : primary ? 0xDD4D2922 : 0xCC343923;
            int border = !f_93623_ ? 0xFF56564B : hovered ? 0xFFE0A174 : primary ? 0xFF9B4E3B : 0xFF747F49;
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, fill);
            // Four one-pixel fills draw the top, bottom, left and right edges of the border over
            // the body.
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
            g.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
            g.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            // The label is centred horizontally and offset by (height - 8) / 2, e.g. 8 pixels down
            // on the 24-high save button.
            g.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                    m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFE8DCC2 : 0xFF858578);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
