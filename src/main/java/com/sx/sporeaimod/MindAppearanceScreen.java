/*
 * Client screen for choosing the model a humanoid mind entity, or by default every such mind, is
 * shown with on this machine. The target starts as the mind under the crosshair, then cycles
 * through minds within 32 blocks and back to the default. Each button action changes fields and
 * calls m_232761_, so m_7856_ recomputes layout, paging and labels from the current state every
 * time. The candidate model is drawn in the right panel through one preview object, which is
 * closed whenever the candidate, the group or the screen goes away.
 */
package com.sx.sporeaimod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.fml.loading.FMLPaths;

public class MindAppearanceScreen extends Screen {
    private final Screen parent;
    /**
     * Owned by this screen; closed on every candidate or group change and when the screen is
     * removed.
     */
    private final NativeYsmMindBridge.Preview preview = new NativeYsmMindBridge.Preview();
    /**
     * Null means the default setting rather than a particular mind.
     */
    private UUID target;
    private int page;
    private int left;
    private int listWidth;
    private int right;
    private int rightWidth;
    private String note = "";
    /**
     * The model being previewed, which can differ from the saved selection until it is applied.
     */
    private String candidate = "";
    private boolean mindGroup = true;
    /**
     * Guards the one-time setup of candidate and group; rerunning it on each rebuild would discard
     * the user's preview.
     */
    private boolean first = true;
    private float yaw = 18f;
    private float zoom = 1f;

    public MindAppearanceScreen(Screen parent) {
        super(Component.m_237113_("心智娘 · 模型外观"));
        this.parent = parent;
        if (Minecraft.m_91087_().f_91077_ instanceof EntityHitResult hit
                && hit.m_82443_() instanceof HumanoidMindEntity mind) {
            target = mind.m_20148_();
        }
    }

    /**
     * Sorted by UUID string so the order, and with it target cycling, stays the same between
     * rebuilds.
     */
    private List<HumanoidMindEntity> targets() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return List.of();
        }
        return mc.f_91073_.m_45976_(HumanoidMindEntity.class,
                        mc.f_91074_.m_20191_().m_82400_(32)).stream()
                .sorted(Comparator.comparing(e -> e.m_20148_().toString()))
                .toList();
    }

    /**
     * For the default target this is the global model when enabled, otherwise empty; for a chosen
     * mind it is that mind's stored choice.
     */
    private String selection() {
        return target == null
                ? (OpenModelClient.enabled() ? OpenModelClient.selected() : "")
                : MindAppearanceSelections.selected(target);
    }

    private void button(String text, int x, int y, int width, Runnable action) {
        m_142416_(Button.m_253074_(Component.m_237113_(text), button -> action.run())
                .m_252987_(x, y, width, 20).m_253136_());
    }

    /**
     * Clearing the candidate lets the next rebuild pick the first model of the new group.
     */
    private void group(boolean newGroup) {
        mindGroup = newGroup;
        page = 0;
        candidate = "";
        preview.close();
        m_232761_();
    }

    @Override
    protected void m_7856_() {
        // Width 400 gives content 376, left 12, listWidth 180, right 208 and rightWidth 180;
        // content never exceeds 720.
        int content = Math.min(720, f_96543_ - 24);
        left = (f_96543_ - content) / 2;
        listWidth = (content - 16) / 2;
        right = left + listWidth + 16;
        rightWidth = content - listWidth - 16;
        if (first) {
            first = false;
            candidate = selection();
            if (!MindModelGroups.selectable(candidate)) {
                candidate = "";
            }

            if (!candidate.isEmpty()) {
                mindGroup = MindModelGroups.isMind(candidate);
            }
        }

        List<HumanoidMindEntity> loaded = targets();
        String targetLabel = target == null ? "默认设置（未单独指定者）"
                : loaded.stream().filter(e -> e.m_20148_().equals(target))
                .findFirst().map(MindAppearanceSelections::name).orElse("目标已离开附近");
        button(f_96547_.m_92834_("目标：" + targetLabel + "  ›", content - 12), left, 36, content, () -> {
            // index stays -1 when there is no target or it has left, so the next press picks the
            // first nearby mind, and after the last one it wraps to null. With minds A and B the
            // cycle is default, A, B, default.
            int index = -1;
            for (int i = 0; i < loaded.size(); ++i) {
                if (loaded.get(i).m_20148_().equals(target)) {
                    index = i;
                }
            }

            target = index + 1 < loaded.size() ? loaded.get(index + 1).m_20148_() : null;
            note = "";
            m_232761_();
        });
        boolean selected = !selection().isEmpty();
        // For the default target this flips the global switch; for a mind, turning off stores an
        // empty choice and turning on copies the current default model.
        button(selected ? "自选外观（点击关闭）" : "原外观（点击启用）", left, 60, listWidth, () -> {
            if (target == null) {
                OpenModelClient.enabled(!selected);
            } else {
                MindAppearanceSelections.choose(target, selected ? "" : OpenModelClient.selected());
            }

            m_232761_();
        });
        Button inherit = Button.m_253074_(Component.m_237113_("恢复跟随默认设置"), button -> {
            MindAppearanceSelections.inherit(target);
            note = "已恢复跟随默认设置";
            m_232761_();
        }).m_252987_(right, 60, rightWidth, 20).m_253136_();
        // Only a specific mind can fall back to the default, so the button is inactive for the
        // default target.
        inherit.f_93623_ = target != null;
        m_142416_(inherit);
        int half = (listWidth - 4) / 2;
        button((mindGroup ? "● " : "") + "心智娘", left, 84, half, () -> group(true));
        button((!mindGroup ? "● " : "") + "第三方模型", left + half + 4, 84, listWidth - half - 4, () -> group(false));
        List<String> models = MindModelGroups.filter(OpenModelClient.models(), mindGroup);
        // Height 300 fits (300-178)/24 = 5 rows, and 12 models then make (12+4)/5 = 3 pages. page
        // is clamped because a refresh or group change can shrink the list.
        int rows = Math.max(1, (f_96544_ - 178) / 24);
        int pages = Math.max(1, (models.size() + rows - 1) / rows);
        page = Math.min(page, pages - 1);
        if (candidate.isEmpty() && !models.isEmpty()) {
            candidate = models.get(0);
        }

        for (int index = page * rows; index < Math.min(models.size(), (page + 1) * rows); ++index) {
            String model = models.get(index);
            // › marks the previewed model and ✓ the applied one.
            String display = (model.equals(candidate) ? "› " : "")
                    + (model.equals(selection()) ? "✓ " : "")
                    + MindModelGroups.label(model);
            button(f_96547_.m_92834_(display, listWidth - 12),
                    left, 110 + (index - page * rows) * 24, listWidth, () -> {
                        candidate = model;
                        preview.close();
                        note = "预览中；点击应用后保存";
                        m_232761_();
                    });
        }

        button("刷新", left, f_96544_ - 54, half, () -> {
            OpenModelClient.reload();
            preview.close();
            m_232761_();
        });
        button((page + 1) + "/" + pages + "  ›", left + half + 4, f_96544_ - 54,
                listWidth - half - 4, () -> {
                    // Wraps from the last page back to the first.
                    page = (page + 1) % pages;
                    m_232761_();
                });
        Button apply = Button.m_253074_(Component.m_237113_(candidate.equals(selection())
                        ? "已应用到当前目标" : "应用到当前目标"), button -> {
                    if (target == null) {
                        OpenModelClient.choose(candidate);
                    } else {
                        MindAppearanceSelections.choose(target, candidate);
                    }

                    note = "已保存，仅影响本机外观";
                    m_232761_();
                }).m_252987_(right, f_96544_ - 54, rightWidth, 20).m_253136_();
        // Disabled when the group has no models, since there is nothing to apply.
        apply.f_93623_ = !candidate.isEmpty();
        m_142416_(apply);
        button("模型目录", left, f_96544_ - 28, half, () -> {
            try {
                // The folder is created first so opening it works even before it exists; any
                // failure only shows a note.
                Path directory = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom");
                Files.createDirectories(directory);
                Util.m_137581_().m_137644_(directory.toFile());
            } catch (Exception exception) {
                note = "目录打开失败";
            }
        });
        button("旧模型目录", left + half + 4, f_96544_ - 28, listWidth - half - 4, () ->
                Util.m_137581_().m_137644_(OpenModelClient.ROOT.toFile()));
        button("完成", right, f_96544_ - 28, rightWidth, this::m_7379_);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.m_88315_(graphics, mouseX, mouseY, partial);
        graphics.m_280509_(right, 84, right + rightWidth, f_96544_ - 76, -1340596180);
        graphics.m_280137_(f_96547_,
                candidate.isEmpty() ? "此分类暂无模型"
                        : f_96547_.m_92834_(MindModelGroups.label(candidate), rightWidth - 12),
                right + rightWidth / 2, 90, -1522474);
        if (!candidate.isEmpty()) {
            // Drawing is clipped to the preview panel, and the finally block ends the clip even if
            // rendering throws.
            graphics.m_280588_(right + 2, 104, right + rightWidth - 2, f_96544_ - 94);
            String message;
            try {
                float maxSize = (f_96544_ - 198) / 2f;
                // Height 300 and rightWidth 180 give maxSize 51 and 180/2.4 = 75, so size is 51
                // times zoom; before zoom it is never below 12.
                float size = Math.max(12f, Math.min(maxSize, rightWidth / 2.4f)) * zoom;
                message = preview.render(graphics, candidate,
                        right + rightWidth / 2, f_96544_ - 98, size, yaw);
            } finally {
                graphics.m_280618_();
            }

            // A non-empty string from render is status text shown over the panel.
            if (!message.isEmpty()) {
                graphics.m_280137_(f_96547_,
                        f_96547_.m_92834_(message, rightWidth - 10),
                        right + rightWidth / 2, Math.max(120, (f_96544_ + 70) / 2 - 35),
                        -4536104);
            }

            graphics.m_280137_(f_96547_, "拖动旋转 · 滚轮缩放", right + rightWidth / 2,
                    f_96544_ - 87, -6904136);
        }

        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 8, -1522474);
        graphics.m_280137_(f_96547_, "选择预览，再应用 · 对准心智娘按 F8 可直选目标",
                f_96543_ / 2, 23, -5588792);
        graphics.m_280137_(f_96547_, f_96547_.m_92834_(note.isEmpty()
                        ? "新增 YSM 文件后，请重新进入世界" : note, f_96543_ - 20),
                f_96543_ / 2, f_96544_ - 65, -6759259);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double deltaX, double deltaY) {
        // Only left-button drags inside the preview area rotate the model, adding one to yaw per
        // unit of horizontal drag.
        if (button == 0 && x >= right && x < right + rightWidth && y >= 104 && y < f_96544_ - 94) {
            yaw += (float) deltaX;
            return true;
        }

        return super.m_7979_(x, y, button, deltaX, deltaY);
    }

    @Override
    public boolean m_6050_(double x, double y, double scrollY) {
        if (x >= right && x < right + rightWidth && y >= 104 && y < f_96544_ - 94) {
            // Each scroll step changes zoom by 0.1, kept between 0.3 and 2.5.
            zoom = Math.max(0.3f, Math.min(2.5f, zoom + (float) scrollY * 0.1f));
            return true;
        }

        return super.m_6050_(x, y, scrollY);
    }

    /**
     * Releases the preview when the screen is removed.
     */
    @Override
    public void m_7861_() {
        preview.close();
        super.m_7861_();
    }

    @Override
    public void m_7379_() {
        // Returns to the screen that opened this one.
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
