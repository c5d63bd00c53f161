package com.sx.sporeaimod;

import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * War overview of one mind, opened from the mind monitor: the campaign shown (switchable among
 * the campaigns the server offers), the server's overview lines, the tracking targets (one can
 * become the navigation bar's target) and the orders the player gives. Everything shown comes
 * from WarOverviewPayloads' client snapshot of this mind, requested on open and every 40 ticks.
 */
public final class WarOverviewScreen extends MindResponsiveFormScreen {
    private static final int REFRESH_TICKS = 40;
    private static final int LINE_HEIGHT = 11;
    private static final int LINES_PER_PAGE = 12;
    /** Labels of the orders when no translation is loaded. */
    private static final Map<String, String> ACTION_NAMES = Map.of(
            "ATTACK_NODE", "进攻节点", "DEFEND_NODE", "防守节点", "PRIORITIZE_CORE", "优先攻击核心",
            "HOLD", "原地固守", "RETREAT", "撤退", "SEEK_TRUCE", "寻求休战",
            "RESUME_AUTONOMY", "恢复自主", "CORE_RAID", "核心突袭", "CANCEL_CORE_RAID", "取消核心突袭");

    private final UUID mindId;
    /** The campaign asked for; null leaves the choice to the server. */
    private UUID requestedCampaign;
    private WarOverviewPayloads.Snapshot observed;
    private int linePage;
    private int targetIndex;
    private int actionIndex;
    private int refreshTicks;
    private String notice = "";
    private boolean opened;
    private int left;
    private int top;

    public WarOverviewScreen(UUID mindId) {
        super(Component.m_264568_("spore_ai.war_overview.title", "战争概览"));
        this.mindId = mindId;
    }

    /** The 444 x 304 panel plus a margin of 8. */
    @Override
    protected int formWidth() {
        return 460;
    }

    @Override
    protected int formHeight() {
        return 320;
    }

    @Override
    protected void initForm() {
        // The 444 x 304 panel is centred; its top stays at least 8 from the edge. renderForm uses
        // the same origin.
        left = f_96543_ / 2 - 222;
        top = Math.max(8, f_96544_ / 2 - 152);
        observed = WarOverviewPayloads.clientSnapshot(mindId);
        List<WarOverviewPayloads.CampaignChoice> choices = observed == null ? List.of() : observed.campaignChoices();
        List<WarOverviewTrackingRules.Selectable> targets = observed == null ? List.of() : observed.trackingTargets();
        int lines = observed == null ? 0 : observed.lines().size();
        int linePages = Math.max(1, (lines + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        linePage = Math.max(0, Math.min(linePages - 1, linePage));
        targetIndex = targets.isEmpty() ? 0 : Math.floorMod(targetIndex, targets.size());
        WarPlayerAction[] actions = WarPlayerAction.values();
        actionIndex = Math.floorMod(actionIndex, actions.length);

        int shown = indexOfCampaign(choices, observed == null ? null : observed.campaignId());
        Button campaign = button(campaignLabel(choices, shown), 20, 32, 420, () -> {
            // Steps to the next offered campaign and asks the server for it.
            requestedCampaign = choices.get((shown + 1) % choices.size()).campaignId();
            linePage = 0;
            request();
        });
        campaign.f_93623_ = choices.size() > 1 || choices.size() == 1 && shown < 0;

        Button previous = button("‹", 20, 204, 40, () -> {
            linePage--;
            m_232761_();
        });
        previous.f_93623_ = linePage > 0;
        Button next = button("›", 400, 204, 40, () -> {
            linePage++;
            m_232761_();
        });
        next.f_93623_ = linePage + 1 < linePages;

        WarOverviewTrackingRules.Selectable target = targets.isEmpty() ? null : targets.get(targetIndex);
        Button targetButton = button(targetLabel(targets, target), 20, 230, 296, () -> {
            targetIndex++;
            m_232761_();
        });
        targetButton.f_93623_ = targets.size() > 1;
        Button track = button("导航", 322, 230, 56, () -> {
            SporeaiClient.ClientData.setWarNavigationTarget(target);
            notice = "已设为导航目标";
        });
        track.f_93623_ = target != null;
        button("停止导航", 384, 230, 56, () -> {
            SporeaiClient.ClientData.clearWarNavigationTarget();
            notice = "已停止导航";
        });

        WarPlayerAction action = actions[actionIndex];
        button("命令：" + actionLabel(action), 20, 256, 296, () -> {
            actionIndex++;
            m_232761_();
        });
        Button send = button("发送命令", 322, 256, 118, () -> sendOrder(action, target));
        send.f_93623_ = observed != null && observed.campaignId() != null
                && (!action.requiresTarget() || target != null && target.nodeId() != null);

        button("刷新", 20, 284, 100, this::request);
        button("返回", 340, 284, 100, this::m_7379_);
        // One request when the screen opens; later ones come from the refresh timer and actions.
        if (!opened) {
            opened = true;
            request();
        }
    }

    /** A button at panel-relative x and y (the panel's corner is at 8, 8). */
    private Button button(String label, int x, int y, int width, Runnable action) {
        return m_142416_(Button.m_253074_(Component.m_237113_(f_96547_.m_92834_(label, width - 8)),
                pressed -> action.run()).m_252987_(left + x - 8, top + y - 8, width, 20).m_253136_());
    }

    private void request() {
        refreshTicks = 0;
        PacketDistributor.sendToServer(new WarOverviewPayloads.Request(mindId, requestedCampaign));
    }

    /**
     * Sends the order for the campaign shown. An order that names its target uses the chosen
     * tracking target's node. The server gives no direct answer; the next snapshot shows the
     * result, so a refresh is requested right away.
     */
    private void sendOrder(WarPlayerAction action, WarOverviewTrackingRules.Selectable target) {
        if (observed == null || observed.campaignId() == null) return;
        UUID targetId = action.requiresTarget() && target != null ? target.nodeId() : null;
        if (action.requiresTarget() && targetId == null) return;
        PacketDistributor.sendToServer(new WarOverviewPayloads.Order(observed.campaignId(), mindId, action, targetId));
        notice = "命令已发送：" + actionLabel(action);
        request();
    }

    /** Rebuilds the widgets when a new snapshot of this mind arrives, and refreshes every 40 ticks. */
    @Override
    public void m_86600_() {
        if (WarOverviewPayloads.clientSnapshot(mindId) != observed) m_232761_();
        if (++refreshTicks >= REFRESH_TICKS) request();
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The coordinates below are panel-relative like the buttons' (the corner is at 8, 8).
        int x = left - 8;
        int y = top - 8;
        graphics.m_280509_(x + 8, y + 8, x + 452, y + 312, 0xD9141712);
        graphics.m_280509_(x + 8, y + 8, x + 452, y + 11, 0xFF8C3D2E);
        graphics.m_280653_(f_96547_, f_96539_, x + 230, y + 16, 0xFFE7D8B8);
        graphics.m_280509_(x + 20, y + 58, x + 440, y + 200, 0xB625211A);
        if (observed == null) {
            graphics.m_280137_(f_96547_, "读取中…", x + 230, y + 120, 0xFFB8AE96);
        } else if (observed.lines().isEmpty()) {
            graphics.m_280137_(f_96547_, "没有可查看的战争信息", x + 230, y + 120, 0xFFB8AE96);
        } else {
            List<WarOverviewLine> lines = observed.lines();
            int first = linePage * LINES_PER_PAGE;
            for (int i = first; i < Math.min(lines.size(), first + LINES_PER_PAGE); i++) {
                String text = line(lines.get(i)).getString();
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(text, 408), x + 26, y + 63 + (i - first) * LINE_HEIGHT,
                        0xFFE2C7B5, false);
            }
            int pages = Math.max(1, (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
            graphics.m_280137_(f_96547_, (linePage + 1) + "/" + pages, x + 230, y + 210, 0xFF8F9870);
        }
        if (!notice.isEmpty()) {
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(notice, 180), x + 130, y + 290, 0xFFB0B77D, false);
        }
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /** A line as text: its key translated with each argument literal, or translated when it is a key. */
    private static Component line(WarOverviewLine line) {
        Object[] args = line.args().stream().map(arg -> arg.translatableKey() != null
                ? Component.m_237115_(arg.translatableKey()) : Component.m_237113_(arg.raw())).toArray();
        return Component.m_237110_(line.key(), args);
    }

    private static int indexOfCampaign(List<WarOverviewPayloads.CampaignChoice> choices, UUID campaignId) {
        for (int i = 0; i < choices.size(); i++) {
            if (choices.get(i).campaignId().equals(campaignId)) return i;
        }
        return -1;
    }

    private static String campaignLabel(List<WarOverviewPayloads.CampaignChoice> choices, int shown) {
        if (choices.isEmpty()) return "战役：无进行中的战役";
        if (shown < 0) return "战役：未选择（共 " + choices.size() + " 场）";
        WarOverviewPayloads.CampaignChoice choice = choices.get(shown);
        return "战役 " + (shown + 1) + "/" + choices.size() + "：" + choice.firstName() + " ⚔ " + choice.secondName();
    }

    private static String targetLabel(List<WarOverviewTrackingRules.Selectable> targets,
            WarOverviewTrackingRules.Selectable target) {
        if (target == null) return "追踪目标：无";
        String kind = target.nodeId() != null ? "节点" : target.frontId() != null ? "战线" : "位置";
        return String.format(Locale.ROOT, "目标 %d/%d：%s %s (%d, %d, %d)%s", targets.indexOf(target) + 1,
                targets.size(), kind, target.dimension(), Math.round(target.x()), Math.round(target.y()),
                Math.round(target.z()), target.loaded() ? "" : " · 未加载");
    }

    private static String actionLabel(WarPlayerAction action) {
        return Component.m_264568_("spore_ai.war_overview.action." + action.name().toLowerCase(Locale.ROOT),
                ACTION_NAMES.getOrDefault(action.name(), action.name())).getString();
    }

    /** Closing returns to the mind monitor, where this screen is opened. */
    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(new MindMonitorScreen());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
