/*
 * Client screen that pages through a locally cached list of minds one at a time and turns button
 * presses into server requests: connect, recall, rename, delete, start tracking and opening AI
 * profiles. initForm builds every widget, then asks the server for a fresh mind list and the
 * viewed mind's AI profile. The tick method recomputes all button states from the cache every tick
 * and re-requests the list on a fixed interval. Two screen-local UUID strings, editingMindUuid and
 * pendingDeleteUuid, hold the two-press rename and delete states, and updateButtonState drops the
 * rename state once it no longer matches the viewed mind. renderForm draws the panel and the
 * viewed mind's details, and the nested FungalButton draws the custom buttons.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * 心智监视界面：左右键只浏览本地缓存；连接按钮才会发起真正的对话连接请求。
 */
public final class MindMonitorScreen extends MindResponsiveFormScreen {
    /**
     * Ticks between full mind-list requests; together with the pre-incremented counter in the tick
     * method, 20 means one request on every twentieth tick.
     */
    private static final int MIND_LIST_REFRESH_INTERVAL_TICKS = 20;

    private FungalButton previousButton;
    private FungalButton nextButton;
    private FungalButton connectButton;
    private FungalButton recallMindGirlButton;
    private FungalButton aiButton;
    private FungalButton personalityButton;
    private FungalButton navigationButton;
    private FungalButton renameButton;
    private FungalButton cancelRenameButton;
    private FungalButton deleteButton;
    private FungalButton warOverviewButton;
    private EditBox nameEdit;
    /**
     * UUID of the mind whose name is being edited, or empty when no rename is in progress; rename
     * mode shows only while this equals the viewed mind's UUID and that mind is renameable.
     */
    private String editingMindUuid = "";
    /**
     * UUID of the archived mind whose first delete press awaits a second press; empty when no
     * delete is pending.
     */
    private String pendingDeleteUuid = "";
    /**
     * Ticks since the last list request; reset in initForm so each (re)initialisation starts a
     * fresh interval after its own immediate request.
     */
    private int mindListRefreshTicks = 0;

    public MindMonitorScreen() {
        super(Component.m_237115_("spore_ai.mind_monitor.title"));
    }

    @Override
    protected int formWidth() {
        return 348;
    }

    @Override
    protected int formHeight() {
        return 272;
    }

    @Override
    protected void initForm() {
        // Layout origin shared with renderForm: the drawn panel is 332 by 256, so left and top sit
        // half of each size from the screen centre, keeping the buttons aligned with the panel.
        int left = this.f_96543_ / 2 - 166;
        int top = this.f_96544_ / 2 - 128;
        // First button row sits at top+192 and the second row 31 pixels below it, under the detail
        // box that ends at top+168.
        int buttonY = top + 192;
        previousButton = m_142416_(new FungalButton(left + 12, buttonY, 78, 24,
                Component.m_237115_("spore_ai.mind_monitor.previous"), () -> browse(-1), false));
        // Connect and recall share the 140-pixel slot between previous and next (67+6+67);
        // updateButtonState widens connect to 140 when recall is hidden.
        connectButton = m_142416_(new FungalButton(left + 96, buttonY, 67, 24,
                Component.m_237113_("连接此心智"), this::connectViewedMind, true));
        recallMindGirlButton = m_142416_(new FungalButton(left + 169, buttonY, 67, 24,
                Component.m_237115_("spore_ai.mind_monitor.recall_mind_girl"), this::recallViewedMindGirl, true));
        nextButton = m_142416_(new FungalButton(left + 242, buttonY, 78, 24,
                Component.m_237115_("spore_ai.mind_monitor.next"), () -> browse(1), false));
        aiButton = m_142416_(new FungalButton(left + 12, buttonY + 31, 54, 22,
                Component.m_237113_("AI 配置"), this::openMindAIProfile, false));
        personalityButton = m_142416_(new FungalButton(left + 86, buttonY + 31, 72, 22,
                Component.m_237113_("人格剧本"), this::openMindPersonality, false));
        warOverviewButton = m_142416_(new FungalButton(left + 218, buttonY + 31, 50, 22,
                Component.m_237115_("spore_ai.mind_monitor.war_overview"), this::openWarOverview, false));
        // Cancel-rename spans the same area as the AI and personality buttons; updateButtonState
        // shows one group or the other depending on whether a rename is in progress.
        cancelRenameButton = m_142416_(new FungalButton(left + 12, buttonY + 31, 146, 22,
                Component.m_237113_("取消改名"), this::cancelRename, false));
        navigationButton = m_142416_(new FungalButton(left + 164, buttonY + 31, 50, 22,
                Component.m_237113_("追踪位置"), this::toggleNavigationForViewedMind, false));
        // Rename and delete occupy the same spot: rename is shown only for non-archived minds and
        // delete only for archived ones, so at most one is visible.
        renameButton = m_142416_(new FungalButton(left + 272, buttonY + 31, 48, 22,
                Component.m_237113_("修改名字"), this::renameViewedMind, false));
        deleteButton = m_142416_(new FungalButton(left + 272, buttonY + 31, 48, 22,
                Component.m_237113_("删除档案"), this::deleteViewedMind, false));
        nameEdit = m_142416_(new EditBox(f_96547_, left + 86, top + 43, 216, 20,
                Component.m_237113_("心智名称")));
        nameEdit.m_94199_(32);
        // The name box starts hidden; updateButtonState reveals it only while the viewed mind is
        // being renamed.
        nameEdit.f_93624_ = false;
        mindListRefreshTicks = 0;
        // Both requests go out immediately so the screen does not wait a full refresh interval for
        // fresh list and profile data.
        requestMindListSnapshot();
        requestViewedMindAIProfile();
        updateButtonState();
    }
    /**
     * Leaving a mind first cancels any rename and clears a pending delete, so edited text or a
     * half-confirmed delete never carries over to the next mind; the new mind's AI profile is then
     * requested so its AI label and summary can update.
     */
    private void browse(int direction) {
        cancelRename();
        SporeaiClient.ClientData.cycleViewedMind(direction);
        pendingDeleteUuid = "";
        requestViewedMindAIProfile();
        updateButtonState();
    }

    /**
     * Only sends the request for a connectable entry; the active flag and the button label change
     * only when the server's updated list arrives.
     */
    private void connectViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry != null && entry.connectable()) {
            PacketDistributor.sendToServer(new Sporeai.ConnectMindPayload(entry.mindUuid()));
            // 连接结果由服务端决定，这里不在本地预先切换状态。
        }
    }

    private void recallViewedMindGirl() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null || !entry.recallable()) {
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.RecallMindGirlPayload(entry.mindUuid()));
    }

    /**
     * Tracking is toggled in the local cache; the server is told only on an off-to-on transition,
     * so stopping tracking sends nothing.
     */
    private void toggleNavigationForViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        boolean wasNavigating = SporeaiClient.ClientData.isNavigating(entry.mindUuid());
        // 先在本地切换追踪状态。
        SporeaiClient.ClientData.toggleNavigation(entry.mindUuid());
        if (!wasNavigating && SporeaiClient.ClientData.isNavigating(entry.mindUuid())) {
            // 仅在开始追踪时通知服务器。
            PacketDistributor.sendToServer(new Sporeai.StartMindTrackingPayload(entry.mindUuid()));
        }
        updateButtonState();
    }

    /**
     * The profile is requested before switching screens so the reply can arrive while the profile
     * screen is open; that screen receives the mind's UUID and display name.
     */
    private void openMindAIProfile() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(entry.mindUuid()));
        Minecraft.m_91087_().m_91152_(new MindAIProfileScreen(entry.mindUuid(), entry.name()));
    }

    private void openMindPersonality() {
        Minecraft.m_91087_().m_91152_(new MindPersonalityScreen());
    }

    /**
     * The war overview needs a real UUID; a mind UUID string that does not parse makes the button
     * do nothing instead of throwing.
     */
    private void openWarOverview() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null) {
            return;
        }
        final UUID mindId;
        try {
            mindId = UUID.fromString(entry.mindUuid());
        } catch (IllegalArgumentException invalid) {
            return;
        }
        Minecraft.m_91087_().m_91152_(new WarOverviewScreen(mindId));
    }

    private void requestViewedMindAIProfile() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry != null) {
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(entry.mindUuid()));
        }
    }

    private void requestMindListSnapshot() {
        // 界面打开期间定期向服务器请求完整的心智列表快照。
        PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
    }

    /**
     * Two-press rename: the first press on a mind not yet being edited enters edit mode and
     * pre-fills its current name, and a later press or Enter submits. A name that normalizes to
     * empty sends nothing and stays in edit mode. After sending, edit mode is cleared locally
     * without waiting for the server; the new name shows once a list refresh arrives.
     */
    private void renameViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null || !entry.renameable() || nameEdit == null) {
            return;
        }
        if (!entry.mindUuid().equals(editingMindUuid)) {
            editingMindUuid = entry.mindUuid();
            nameEdit.m_94144_(entry.name());
            nameEdit.f_93624_ = true;
            // 进入编辑态时清除待确认的删除。
            pendingDeleteUuid = "";
            updateButtonState();
            return;
        }
        String normalizedName = MindUiRules.normalizeMindName(nameEdit.m_94155_());
        if (normalizedName.isEmpty()) {
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.RenameMindPayload(entry.mindUuid(), normalizedName));
        editingMindUuid = "";
        nameEdit.m_94144_("");
        nameEdit.f_93624_ = false;
        updateButtonState();
    }

    private void cancelRename() {
        editingMindUuid = "";
        if (nameEdit != null) {
            nameEdit.m_94144_("");
            nameEdit.f_93624_ = false;
        }
        updateButtonState();
    }

    /**
     * Only archived entries can be deleted. The first press records the UUID so the label changes
     * to the confirmation text, and a second press on the same mind sends the delete; clearing the
     * UUID afterwards means a further press starts a new confirmation.
     */
    private void deleteViewedMind() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        if (entry == null || !entry.archived()) {
            return;
        }
        if (!entry.mindUuid().equals(pendingDeleteUuid)) {
            // 删除需要连续按两次确认。
            pendingDeleteUuid = entry.mindUuid();
            updateButtonState();
            return;
        }
        PacketDistributor.sendToServer(new Sporeai.DeleteMindPayload(entry.mindUuid(), true));
        pendingDeleteUuid = "";
    }

    /**
     * Button state is recomputed every tick because server packets can change the cache at any
     * time. The counter is pre-incremented, so the list request fires on ticks 20, 40 and so on
     * after initForm.
     */
    @Override
    public void m_86600_() {
        updateButtonState();
        if (++mindListRefreshTicks >= MIND_LIST_REFRESH_INTERVAL_TICKS) {
            mindListRefreshTicks = 0;
            requestMindListSnapshot();
        }
    }

    /**
     * Derives every widget's visibility, active state and label from the viewed entry plus the two
     * confirmation strings. Each widget is null-checked, so a widget not yet created is skipped.
     */
    private void updateButtonState() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        // Browsing is enabled only when the cache holds two or more minds.
        boolean multiple = SporeaiClient.ClientData.minds.size() > 1;
        boolean editing = entry != null && entry.renameable() && entry.mindUuid().equals(editingMindUuid);
        boolean showRecall = entry != null && entry.recallable() && !editing;
        // If the viewed mind changed or lost renameable, the rename state is dropped, so returning
        // to an earlier mind does not resume its edit.
        if (!editing && !editingMindUuid.isEmpty()) {
            editingMindUuid = "";
        }
        if (previousButton != null) {
            previousButton.f_93623_ = multiple;
        }
        if (nextButton != null) {
            nextButton.f_93623_ = multiple;
        }
        if (connectButton != null) {
            // 显示召回按钮时连接按钮只占一半宽度（67+6+67=140）。
            connectButton.m_93674_(showRecall ? 67 : 140);
            // Connect is enabled only for a connectable, not already active mind outside rename
            // mode; the label is chosen in the order no mind, already connected, connectable, not
            // connectable.
            connectButton.f_93623_ = entry != null && entry.connectable() && !entry.active() && !editing;
            connectButton.m_93666_(Component.m_237113_(entry == null ? "无可用心智"
                    : entry.active() ? "已连接"
                    : entry.connectable() ? "连接此心智" : "暂不可连接"));
        }
        if (recallMindGirlButton != null) {
            recallMindGirlButton.f_93624_ = showRecall;
            recallMindGirlButton.f_93623_ = showRecall;
        }
        if (warOverviewButton != null) {
            warOverviewButton.f_93624_ = !editing;
            warOverviewButton.f_93623_ = !editing && entry != null;
        }
        if (nameEdit != null) {
            nameEdit.f_93624_ = editing;
            nameEdit.m_94186_(editing);
        }
        if (aiButton != null) {
            aiButton.f_93624_ = !editing; // 改名时隐藏普通控制按钮。
            aiButton.f_93623_ = entry != null;
            MindAIProfilePayloads.SyncMindAIProfilePayload snapshot =
                    entry == null ? null : SporeaiClient.ClientData.mindAIProfile(entry.mindUuid());
            // "AI 设置" appears only when the received profile is editable and not archived; before
            // any profile arrives the snapshot is null and the label stays "AI 配置".
            aiButton.m_93666_(Component.m_237113_(snapshot != null && snapshot.editable() && !snapshot.archived()
                    ? "AI 设置" : "AI 配置"));
        }
        if (personalityButton != null) {
            personalityButton.f_93624_ = !editing;
            personalityButton.f_93623_ = !editing && entry != null;
        }
        if (cancelRenameButton != null) {
            cancelRenameButton.f_93624_ = editing;
            cancelRenameButton.f_93623_ = editing;
        }
        if (navigationButton != null) {
            navigationButton.f_93624_ = !editing;
            // Tracking needs a mind that is neither archived nor permanently dead, and the button
            // is enabled only while visible, so it is disabled during a rename.
            boolean navigable = entry != null && !entry.archived() && !entry.permanentlyDead();
            navigationButton.f_93623_ = navigationButton.f_93624_ && navigable;
            navigationButton.m_93666_(Component.m_237113_(!navigable ? "不可追踪"
                    : SporeaiClient.ClientData.isNavigating(entry.mindUuid()) ? "停止追踪" : "追踪位置"));
        }
        if (renameButton != null) {
            renameButton.f_93624_ = entry != null && !entry.archived();
            // The name is checked only in rename mode, where a box that normalizes to empty
            // disables the confirm button; outside rename mode validName is true.
            boolean validName = !editing || nameEdit != null && !MindUiRules.normalizeMindName(nameEdit.m_94155_()).isEmpty();
            // The visibility flag is false whenever entry is null, so the && stops before
            // entry.renameable() is reached.
            renameButton.f_93623_ = renameButton.f_93624_ && entry.renameable() && validName;
            renameButton.m_93666_(Component.m_237113_(editing ? "确认改名"
                    : entry != null && entry.renameable() ? "修改名字" : "仅可查看"));
        }
        if (deleteButton != null) {
            // Delete appears only for archived minds outside rename mode, and its label switches
            // to the confirmation text while pendingDeleteUuid matches the viewed mind.
            deleteButton.f_93624_ = entry != null && entry.archived() && !editing;
            deleteButton.f_93623_ = deleteButton.f_93624_;
            deleteButton.m_93666_(Component.m_237113_(entry != null && entry.mindUuid().equals(pendingDeleteUuid)
                    ? "再次确认：彻底删除" : "删除档案"));
        }
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
        // 保持世界可见；主体已有半透明面板。
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same origin as initForm; the panel gets coloured one-to-three-pixel edge strips and an
        // inner detail box from top+40 to top+168.
        int left = this.f_96543_ / 2 - 166;
        int top = this.f_96544_ / 2 - 128;
        int right = left + 332;
        int bottom = top + 256;
        graphics.m_280509_(left, top, right, bottom, 0xD9141712);
        graphics.m_280509_(left, top, right, top + 3, 0xFF8C3D2E);
        graphics.m_280509_(left, bottom - 3, right, bottom, 0xFF4C542E);
        graphics.m_280509_(left, top, left + 2, bottom, 0xCC6D3228);
        graphics.m_280509_(right - 2, top, right, bottom, 0xCC4C542E);
        graphics.m_280509_(left + 10, top + 40, right - 10, top + 168, 0xB625211A);
        graphics.m_280653_(f_96547_, f_96539_, this.f_96543_ / 2, top + 11, 0xFFE7D8B8);
        graphics.m_280653_(f_96547_, Component.m_237113_("左右只浏览；连接按钮才会改变当前对话心智"), this.f_96543_ / 2,
                top + 25, 0xFF9DA57A);
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        // Computed the same way as in updateButtonState, so the name heading is replaced by a
        // "新名称" label exactly when the edit box is visible.
        boolean editing = entry != null && entry.renameable() && entry.mindUuid().equals(editingMindUuid);
        if (entry == null) {
            graphics.m_280653_(f_96547_, Component.m_237113_("无可用心智"), this.f_96543_ / 2,
                    top + 88, 0xFFB8AE96);
            graphics.m_280653_(f_96547_, Component.m_237113_("不会自动创建或连接幽灵 MindId"), this.f_96543_ / 2,
                    top + 108, 0xFF7F8769);
        } else {
            if (editing) {
                graphics.m_280614_(f_96547_, Component.m_237113_("新名称："), left + 28, top + 49, 0xFFD98B73, false);
            } else {
                // With detailedIdentity set, the short id is appended after the name.
                Component identity = SporeaiClient.ClientData.detailedIdentity
                        ? Component.m_237113_(entry.name() + "  #" + entry.shortId())
                        : Component.m_237113_(entry.name());
                graphics.m_280653_(f_96547_, identity, this.f_96543_ / 2, top + 50, 0xFFD98B73);
            }
            // The threshold falls back to 150 when the config value is null. Percent is affection
            // divided by the threshold (at least 1) times 100, rounded and clamped to 0..100:
            // affection 75 with threshold 150 gives 50, affection 200 gives 133 then 100, and a
            // threshold of 0 divides by 1.
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD == null
                    ? 150 : HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            int percent = Math.max(0, Math.min(100, (int) Math.round(
                    entry.affection() / Math.max(1.0, threshold) * 100.0)));
            int textX = left + 28;
            // Archived minds draw their status line in grey; others take the colour of their
            // relation to the active mind.
            graphics.m_280614_(f_96547_, Component.m_237113_("状态：" + statusText(entry.status())
                            + " · 与当前心智：" + relationText(entry.relationToActive())), textX,
                    top + 68, entry.archived() ? 0xFF9C8B82 : relationColor(entry.relationToActive()), false);
            graphics.m_280614_(f_96547_, Component.m_237113_("核心生命：" + entry.remainingLives() + "/" + entry.maxLives()),
                    textX, top + 82, entry.permanentlyDead() ? 0xFF9C8B82 : 0xFFD9A66F, false);
            // The countdown line is drawn only when the text is non-empty, otherwise its row stays
            // blank.
            String countdown = SporeaiClient.ClientData.countdownText(entry);
            if (!countdown.isEmpty()) {
                graphics.m_280614_(f_96547_, Component.m_237113_(countdown), textX, top + 96, 0xFFD9A66F, false);
            }
            graphics.m_280614_(f_96547_, Component.m_237113_(String.format("好感度：%.1f（%d%%）",
                    entry.affection(), percent)), textX, top + 110, 0xFFE2C7B5, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("心智养分：" + entry.mindNutrients()), textX,
                    top + 124, 0xFFC0C88D, false);
            graphics.m_280614_(f_96547_, Component.m_237113_("私人养分：" + SporeaiClient.ClientData.playerPoints), textX,
                    top + 138, 0xFFC0C88D, false);
            String position = f_96547_.m_92834_(entry.position(), 252);
            graphics.m_280614_(f_96547_, Component.m_237113_("位置：" + position), textX, top + 152, 0xFFB8AE96, false);
            MindAIProfilePayloads.SyncMindAIProfilePayload snapshot =
                    SporeaiClient.ClientData.mindAIProfile(entry.mindUuid());
            graphics.m_280614_(f_96547_, Component.m_237113_("AI：" + f_96547_.m_92834_(aiSummary(snapshot), 250)),
                    textX, top + 166, 0xFFB0B77D, false);
            // The cached index is zero-based, so it is shown plus one: index 0 of three minds
            // reads "浏览 1/3", with connection and tracking markers appended when they apply.
            String page = String.format("浏览 %d/%d%s%s", SporeaiClient.ClientData.viewedMindIndex + 1,
                    SporeaiClient.ClientData.minds.size(), entry.active() ? " · 当前连接" : "",
                    SporeaiClient.ClientData.isNavigating(entry.mindUuid()) ? " · 正在追踪" : "");
            graphics.m_280653_(f_96547_, Component.m_237113_(page), this.f_96543_ / 2, top + 180, 0xFF8F9870);
        }
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A null snapshot means the profile has not arrived yet. With a public model name, it shows
     * the provider display name (or a server fallback) plus the model; otherwise the display name
     * alone; with neither it reports inheriting the server's global configuration.
     */
    private static String aiSummary(MindAIProfilePayloads.SyncMindAIProfilePayload snapshot) {
        if (snapshot == null) {
            return "读取中…";
        }
        if (!snapshot.providerPublicModelName().isBlank()) {
            String display = snapshot.providerDisplayName().isBlank()
                    ? "服务器 AI Profile" : snapshot.providerDisplayName();
            return display + " · " + snapshot.providerPublicModelName();
        }
        if (!snapshot.providerDisplayName().isBlank()) {
            return snapshot.providerDisplayName();
        }
        return "继承服务器全局配置";
    }

    /**
     * Any status not listed here shows as "Proto".
     */
    private static String statusText(String status) {
        return switch (status) {
            case "ARCHIVED" -> "已消逝档案";
            case "PERMANENTLY_DEAD" -> "永久死亡";
            case "DORMANT_CORE" -> "休眠核心";
            case "REMNANT_RECOVERY" -> "大脑残块恢复中";
            case "TUMOR_RECOVERY" -> "蜂巢肿瘤恢复中";
            case "PENDING_RESPAWN" -> "核心重构中";
            case "UNLOADED" -> "实体未加载";
            case "HUMAN" -> "心智娘";
            default -> "Proto";
        };
    }

    /**
     * Null is mapped to "NO_ACTIVE" first because switching on a null String throws; that value
     * and any unlisted relation read as not yet connected.
     */
    private static String relationText(String relation) {
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "SELF" -> "自身";
            case "NEUTRAL" -> "和平";
            case "UNEASY" -> "不安";
            case "HOSTILE" -> "敌对";
            case "CONFLICT" -> "战争";
            case "TRUCE" -> "休战";
            default -> "尚未连接";
        };
    }

    /**
     * Same null mapping as relationText; unlisted relations use the muted default colour also used
     * for plain text.
     */
    private static int relationColor(String relation) {
        return switch (relation == null ? "NO_ACTIVE" : relation) {
            case "CONFLICT" -> 0xFFE06B5F;
            case "HOSTILE" -> 0xFFD98B73;
            case "UNEASY" -> 0xFFD9A66F;
            case "TRUCE" -> 0xFF9FB78A;
            case "NEUTRAL" -> 0xFFB9C79A;
            default -> 0xFFB8AE96;
        };
    }

    /**
     * While the name box is visible, Enter submits and Escape cancels the rename instead of
     * reaching the default key handling. The select-mind key is consumed through m_7379_ unless
     * the visible name box has focus, so typing that key into a name is not intercepted.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (nameEdit != null && nameEdit.f_93624_) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                renameViewedMind();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRename();
                return true;
            }
        }
        if (SporeaiClient.SELECT_MIND.m_90832_(keyCode, scanCode)
                && !(nameEdit != null && nameEdit.f_93624_ && nameEdit.m_93696_())) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Button that runs its stored Runnable when pressed; primary only changes the colour palette,
     * reddish for primary and green for the rest.
     */
    private static final class FungalButton extends AbstractButton {
        private final Runnable onPress;
        private final boolean primary;

        private FungalButton(int x, int y, int width, int height, Component message,
                             Runnable onPress, boolean primary) {
            super(x, y, width, height, message);
            this.onPress = onPress;
            this.primary = primary;
        }

        @Override
        public void m_5691_() {
            onPress.run();
        }

        /**
         * Inactive buttons use one dim palette whatever primary is; hovering highlights only
         * active buttons. The border is drawn as four one-pixel strips, and the label is centred
         * with a vertical offset of (height-8)/2, so a 24-high button puts text 8 pixels down.
         */
        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = m_198029_() && f_93623_;
            int background = !f_93623_ ? 0xAA24251F : highlighted ? primary ? 0xEE6E352A : 0xDD555E35
                    : primary ? 0xDD4D2922 : 0xCC342923;
            int border = !f_93623_ ? 0xFF56564B : highlighted ? 0xFFE0A174 : primary ? 0xFF9B4E3B : 0xFF748F49;
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, background);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, border);
            graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 1, m_252907_() + f_93619_, border);
            graphics.m_280509_(m_252754_() + f_93618_ - 1, m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, border);
            graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(),
                    m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, f_93623_ ? 0xFFE8DCC2 : 0xFF858478);
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }
}
