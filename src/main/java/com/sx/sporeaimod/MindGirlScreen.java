package com.sx.sporeaimod;

import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The mind girl's inventory: her equipment (left column and the two hands at the right), one page
 * of nine storage slots, and the player's inventory. As it opens it asks the server for its page
 * (the menu built from the network knows one page only); the page buttons ask for another
 * unlocked page; the upgrade button spends the Mind Storage Module held on the cursor to unlock
 * one more page. Two buttons open her behaviour panel (kept over this open container) and her
 * humanization panel.
 */
public class MindGirlScreen extends AbstractContainerScreen<MindGirlMenu> {
    private static final int PANEL = 0xFFE8DCCF;
    private static final int SLOT = 0xFF8B7F7A;
    private static final int TEXT = 0xFF3F3438;
    private static final Map<String, String> RESULTS = Map.of(
            "success", "扩容成功",
            "wrong_item", "请先把心智存储模块拿在光标上",
            "stale", "页数已变化，请重试",
            "maximum", "已达到最大页数",
            "invalid_menu", "界面已失效，请重新打开",
            "invalid_target", "她已不在这里",
            "too_far", "距离太远",
            "unauthorized", "需要她青睐你、为当前心智并缔结守护羁绊",
            "refresh", "背包页数已更新");

    /** The snapshot cached when the screen opened; only a newer one is reported. */
    private final MindGirlInventoryPayloads.Snapshot shownAtOpen;
    private Button previousPage;
    private Button nextPage;
    private Button upgrade;
    private Button behavior;
    private Button humanization;

    public MindGirlScreen(MindGirlMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Storage row at y 109, player inventory from y 139, hotbar at y 197 (MindGirlMenu).
        this.f_97727_ = 221;
        this.f_97731_ = this.f_97727_ - 94;
        HumanoidMindEntity girl = menu.getEntity();
        this.shownAtOpen = girl == null ? null : MindGirlInventoryPayloads.clientSnapshot(girl.m_20148_());
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        int x = f_97735_;
        int y = f_97736_;
        previousPage = m_142416_(Button.m_253074_(Component.m_237113_("‹"),
                button -> requestPage(f_97732_.currentPage() - 1)).m_252987_(x + 8, y + 92, 14, 14).m_253136_());
        nextPage = m_142416_(Button.m_253074_(Component.m_237113_("›"),
                button -> requestPage(f_97732_.currentPage() + 1)).m_252987_(x + 82, y + 92, 14, 14).m_253136_());
        upgrade = m_142416_(Button.m_253074_(Component.m_237113_("扩容"),
                button -> upgrade()).m_252987_(x + 126, y + 92, 42, 14).m_253136_());
        behavior = m_142416_(Button.m_253074_(Component.m_237115_("gui.spore_ai.behavior.title"),
                button -> openBehavior()).m_252987_(x + 30, y + 22, 116, 20).m_253136_());
        humanization = m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.humanization.title"),
                button -> openHumanization()).m_252987_(x + 30, y + 48, 116, 20).m_253136_());
        requestPage(f_97732_.currentPage());
        updateButtons();
    }

    /** Enables what applies to the menu's current page counts; the tooltip tells the page limit. */
    private void updateButtons() {
        boolean present = f_97732_.getEntity() != null;
        previousPage.f_93623_ = present && f_97732_.currentPage() > 0;
        nextPage.f_93623_ = present && f_97732_.currentPage() + 1 < f_97732_.unlockedPages();
        upgrade.f_93623_ = present && f_97732_.unlockedPages() < f_97732_.configuredMaximumPages();
        upgrade.m_257544_(Tooltip.m_257550_(Component.m_237113_("手持心智存储模块点击，解锁下一页（上限 "
                + f_97732_.configuredMaximumPages() + " 页）")));
        behavior.f_93623_ = present;
        humanization.f_93623_ = present;
    }

    /** Asks for a page; the server answers with the page it settles on. */
    private void requestPage(int page) {
        HumanoidMindEntity girl = f_97732_.getEntity();
        if (girl == null || page < 0 || page >= f_97732_.unlockedPages()) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.PageRequest(
                f_97732_.f_38840_, girl.m_19879_(), girl.m_20148_(), page));
    }

    /** Sends the page count seen now, so a repeated click cannot upgrade twice. */
    private void upgrade() {
        HumanoidMindEntity girl = f_97732_.getEntity();
        if (girl == null) return;
        PacketDistributor.sendToServer(new MindGirlInventoryPayloads.UpgradeRequest(
                f_97732_.f_38840_, girl.m_19879_(), girl.m_20148_(), f_97732_.unlockedPages()));
    }

    /** The behaviour panel returns here; closing it closes this container. */
    private void openBehavior() {
        HumanoidMindEntity girl = f_97732_.getEntity();
        if (girl == null) return;
        f_96541_.m_91152_(new MindCrankBehaviorScreen(this, girl.m_19879_(), girl.m_20148_(),
                girl.getPrimaryBehavior(), girl.getCombatMode()));
    }

    /** The humanization panel needs no container, so the container is closed first. */
    private void openHumanization() {
        HumanoidMindEntity girl = f_97732_.getEntity();
        if (girl == null) return;
        int entityId = girl.m_19879_();
        UUID bodyUuid = girl.m_20148_();
        f_96541_.f_91074_.m_6915_();
        f_96541_.m_91152_(new MindHumanizationScreen(entityId, bodyUuid));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        updateButtons();
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    /** A plain panel with a frame under every slot that is shown. */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;
        graphics.m_280509_(x, y, x + f_97726_, y + f_97727_, PANEL);
        for (Slot slot : f_97732_.f_38839_) {
            if (!slot.m_6659_()) continue;
            graphics.m_280509_(x + slot.f_40220_ - 1, y + slot.f_40221_ - 1,
                    x + slot.f_40220_ + 17, y + slot.f_40221_ + 17, SLOT);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        super.m_280003_(graphics, mouseX, mouseY);
        graphics.m_280137_(f_96547_, (f_97732_.currentPage() + 1) + "/" + f_97732_.unlockedPages()
                + " 页", 52, 95, TEXT);
        HumanoidMindEntity girl = f_97732_.getEntity();
        MindGirlInventoryPayloads.Snapshot snapshot = girl == null ? null
                : MindGirlInventoryPayloads.clientSnapshot(girl.m_20148_());
        String result = snapshot == null || snapshot == shownAtOpen ? "" : RESULTS.getOrDefault(snapshot.resultKey(), "");
        if (!result.isEmpty()) {
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(result, 116), 88, 76, TEXT);
        }
    }
}
