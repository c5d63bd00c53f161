/*
 * Edits server-side AI provider profiles: an admin picks an existing profile or a blank "new
 * profile" form, fills fields and sends save or delete payloads, while the server's list arrives
 * back through MindAIProviderProfileClientState. initForm builds the widgets, shows the cached
 * snapshot and requests a fresh one; m_86600_ then polls the client state's generation counter and
 * reapplies the snapshot whenever it changes. profileIndex is the shared selection (-1 means new
 * profile), and desiredProfileId carries a just-saved id across to the next snapshot so it is
 * selected again.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderPresetDefaults;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class MindAIProviderProfileEditorScreen extends MindResponsiveFormScreen {
    /**
     * Order sets the cycle order used by cyclePreset; each entry must also be a canonical result
     * of normalizePreset and a case of presetLabel.
     */
    private static final List<String> PRESETS = List.of(
            "DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN", "CUSTOM");
    private final Screen parent;
    /**
     * Replaced whole by applySnapshot and never null, so size checks below need no null guard.
     */
    private List<MindAIProviderProfilePayloads.AdminProviderProfile> profiles = List.of();
    /**
     * -1 selects new-profile mode; any other value must index profiles, and loadSelection resets
     * an out-of-range value to -1.
     */
    private int profileIndex = -1;
    private String preset = "DEEPSEEK";
    /**
     * Starts at -1 so the first poll reapplies the snapshot whenever the client state reports any
     * other generation.
     */
    private long observedGeneration = -1L;
    /**
     * The initial text begins with "正在读取", which applySnapshot tests to decide whether a snapshot
     * message may replace it.
     */
    private String status = "正在读取服务器独立 AI 配置…";
    /**
     * Set by save and consumed (cleared) by the next applySnapshot that can manage.
     */
    private String desiredProfileId = "";
    private EditBox idBox;
    private EditBox displayNameBox;
    private EditBox publicModelBox;
    private EditBox apiUrlBox;
    private EditBox modelBox;
    private EditBox keyBox;
    private Button profileButton;
    private Button presetButton;
    private Button saveButton;
    private Button deleteButton;

    public MindAIProviderProfileEditorScreen(Screen parent) {
        super(Component.m_237113_("管理独立 AI 配置"));
        this.parent = parent;
    }

    protected int formWidth() {
        return 436;
    }

    protected int formHeight() {
        return 416;
    }

    protected void initForm() {
        // Centres a 420-wide panel (210 each side); top is clamped to 6 on short windows.
        // renderForm repeats these numbers, so both must change together.
        int left = this.f_96543_ / 2 - 210;
        int top = Math.max(6, (this.f_96544_ / 2) - 200);
        int fieldX = left + 132;
        int fieldW = 252;

        this.profileButton = this.m_142416_(Button.m_253074_(Component.m_237113_("独立 AI 配置：新建配置"), b -> this.cycleProfile())
                .m_252987_(left + 26, top + 58, 358, 22)
                .m_253136_());
        this.idBox = this.edit(fieldX, top + 91, fieldW, 64, "例如：mind_deepseek（保存后不可修改）");
        this.displayNameBox = this.edit(fieldX, top + 119, fieldW, 128, "例如：DeepSeek 独立配置");
        this.publicModelBox = this.edit(fieldX, top + 147, fieldW, 256, "玩家可见的模型名称");
        this.presetButton = this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> this.cyclePreset())
                .m_252987_(fieldX, top + 175, fieldW, 22)
                .m_253136_());
        this.apiUrlBox = this.edit(fieldX, top + 203, fieldW, 512, "该独立 AI 自己的 API 地址");
        this.modelBox = this.edit(fieldX, top + 231, fieldW, 256, "该独立 AI 自己的模型名称");
        this.keyBox = this.edit(fieldX, top + 259, fieldW, 1024, "新的 API 密钥（Key）");

        this.saveButton = this.m_142416_(Button.m_253074_(Component.m_237113_("保存独立 AI 配置"), b -> this.save())
                .m_252987_(left + 26, top + 308, 162, 24)
                .m_253136_());
        this.deleteButton = this.m_142416_(Button.m_253074_(Component.m_237113_("删除独立 AI 配置"), b -> this.delete())
                .m_252987_(left + 196, top + 308, 110, 24)
                .m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_("返回"), b -> this.m_7379_())
                .m_252987_(left + 314, top + 308, 70, 24)
                .m_253136_());

        // Clearing first keeps a mutation result left from an earlier visit out of the status
        // line; the cached snapshot fills the form at once, and the request asks for a fresh list.
        // If no snapshot is cached, applySnapshot returns early and the boxes stay empty until a
        // reply bumps the generation.
        MindAIProviderProfileClientState.clearResult();
        this.applySnapshot(MindAIProviderProfileClientState.snapshot());
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.RequestProviderProfilesPayload());
        this.refreshWidgets();
    }

    /**
     * Every box is 20 high; the hint text is passed both as the constructor component and through
     * m_257771_.
     */
    private EditBox edit(int x, int y, int w, int maxLength, String hint) {
        EditBox box = new EditBox(this.f_96547_, x, y, w, 20, Component.m_237113_(hint));
        box.m_94199_(maxLength);
        box.m_257771_(Component.m_237113_(hint));
        this.m_142416_(box);
        return box;
    }

    public void m_86600_() {
        long generation = MindAIProviderProfileClientState.generation();
        // Work happens only when the client state's generation moved, so an unchanged generation
        // leaves user edits alone.
        if (generation != this.observedGeneration) {
            this.observedGeneration = generation;
            MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result =
                    MindAIProviderProfileClientState.result();
            if (result != null) {
                // A blank message falls back to the reason code; clearing afterwards stops the
                // same result from being shown again on a later generation change.
                this.status = result.message().isBlank() ? result.reasonCode() : result.message();
                MindAIProviderProfileClientState.clearResult();
            }
            this.applySnapshot(MindAIProviderProfileClientState.snapshot());
        }
    }

    private void applySnapshot(MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot) {
        if (snapshot == null) {
            return;
        }
        this.profiles = snapshot.profiles() == null ? List.of() : List.copyOf(snapshot.profiles());
        // A non-admin snapshot locks every widget and returns before loadSelection, so the boxes
        // keep whatever they already showed.
        if (!snapshot.canManage()) {
            this.status = snapshot.message().isBlank()
                    ? "只有服务器管理员可以管理独立 AI 配置。"
                    : snapshot.message();
            this.setEditable(false);
            return;
        }
        // Only the initial loading text may be overwritten, so a save or delete status is not
        // replaced by a routine snapshot message.
        if (snapshot.message().isBlank() == false && this.status.startsWith("正在读取")) {
            this.status = snapshot.message();
        }
        // After a save, select the profile that was just written once it shows up in the list.
        if (this.desiredProfileId.isBlank() == false) {
            // The desired id is cleared whether or not it was found, so only the first manageable
            // snapshot after a save tries to reselect it.
            int found = this.indexOf(this.desiredProfileId);
            if (found >= 0) {
                this.profileIndex = found;
            }
            this.desiredProfileId = "";
        } else if (this.profileIndex >= this.profiles.size()) {
            this.profileIndex = this.profiles.isEmpty() ? -1 : 0;
        }
        // loadSelection must run before setEditable, since it may reset profileIndex to -1 and
        // setEditable reads that index for the id box and delete button.
        this.loadSelection();
        this.setEditable(true);
    }

    /**
     * Cycles new → first → … → last → new; with two profiles the index goes -1, 0, 1, -1.
     */
    private void cycleProfile() {
        if (this.profiles.isEmpty()) {
            this.profileIndex = -1;
        } else if (this.profileIndex < 0) {
            this.profileIndex = 0;
        } else if (this.profileIndex + 1 >= this.profiles.size()) {
            this.profileIndex = -1;
        } else {
            this.profileIndex++;
        }
        this.loadSelection();
    }

    private void loadSelection() {
        // applySnapshot can run before initForm has created the boxes.
        if (this.idBox == null) {
            return;
        }
        if (this.profileIndex >= 0 && this.profileIndex < this.profiles.size()) {
            MindAIProviderProfilePayloads.AdminProviderProfile profile = this.profiles.get(this.profileIndex);
            this.idBox.m_94144_(profile.profileId());
            this.idBox.m_94186_(false);
            this.displayNameBox.m_94144_(profile.displayName());
            this.publicModelBox.m_94144_(profile.publicModelName());
            this.preset = normalizePreset(profile.providerPreset());
            this.apiUrlBox.m_94144_(profile.apiUrl());
            this.modelBox.m_94144_(profile.model());
            // The key box is always emptied for an existing profile; only its placeholder reflects
            // hasApiKey.
            this.keyBox.m_94144_("");
            this.keyBox.m_257771_(Component.m_237113_(profile.hasApiKey()
                    ? "API 密钥已配置；留空表示保持原密钥不变"
                    : "当前没有 API 密钥，请输入新的 Key"));
        } else {
            // Any out-of-range index becomes new mode, with URL and model prefilled from the
            // deepseek defaults to match the preset set on the line above.
            this.profileIndex = -1;
            this.idBox.m_94186_(true);
            this.idBox.m_94144_("");
            this.displayNameBox.m_94144_("");
            this.publicModelBox.m_94144_("");
            this.preset = "DEEPSEEK";
            this.apiUrlBox.m_94144_(MindAIProviderPresetDefaults.apiUrl("deepseek"));
            this.modelBox.m_94144_(MindAIProviderPresetDefaults.model("deepseek"));
            this.keyBox.m_94144_("");
            this.keyBox.m_257771_(Component.m_237113_("新建配置必须填写 API 密钥（Key）"));
        }
        this.refreshWidgets();
    }

    private void cyclePreset() {
        // A preset missing from the list gives -1, and floorMod(-1 + 1, 7) = 0 picks DEEPSEEK;
        // from CUSTOM (index 6), floorMod(7, 7) = 0 wraps back to the start.
        int i = PRESETS.indexOf(this.preset);
        this.preset = PRESETS.get(Math.floorMod(i + 1, PRESETS.size()));
        // Any preset but CUSTOM overwrites the URL and model boxes with its defaults, discarding
        // typed values; CUSTOM keeps them.
        if ("CUSTOM".equals(this.preset) == false) {
            String key = this.preset.toLowerCase(Locale.ROOT);
            this.apiUrlBox.m_94144_(MindAIProviderPresetDefaults.apiUrl(key));
            this.modelBox.m_94144_(MindAIProviderPresetDefaults.model(key));
            // The public model name is filled from the new model only when empty, so a typed one
            // survives preset changes.
            if (this.publicModelBox.m_94155_().isBlank()) {
                this.publicModelBox.m_94144_(this.modelBox.m_94155_());
            }
        }
        this.refreshWidgets();
    }

    private void save() {
        String id = this.idBox.m_94155_().trim();
        // Id, display name, URL and model must be non-blank after trimming; the public model name
        // is not checked, and only the id is sent trimmed.
        if (id.isBlank() || this.displayNameBox.m_94155_().trim().isBlank()
                || this.apiUrlBox.m_94155_().trim().isBlank() || this.modelBox.m_94155_().trim().isBlank()) {
            this.status = "请完整填写配置标识、显示名称、API 地址和模型。";
            return;
        }
        // A key is required only in new mode; an existing profile may be saved with an empty key
        // box.
        if (this.profileIndex < 0 && this.keyBox.m_94155_().trim().isBlank()) {
            this.status = "新建独立 AI 配置必须填写自己的 API 密钥（Key）。";
            return;
        }
        // Remembered so the snapshot that follows the save reselects this profile by id rather
        // than by position.
        this.desiredProfileId = id;
        this.status = "正在保存独立 AI 配置…";
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(
                id,
                this.displayNameBox.m_94155_(),
                this.publicModelBox.m_94155_(),
                this.preset,
                this.apiUrlBox.m_94155_(),
                this.keyBox.m_94155_(),
                this.modelBox.m_94155_()));
    }

    private void delete() {
        // New mode, or an index past the list, has nothing to delete.
        if (this.profileIndex < 0 || this.profileIndex >= this.profiles.size()) {
            this.status = "当前是新建配置，没有可删除的项目。";
            return;
        }
        String id = this.profiles.get(this.profileIndex).profileId();
        this.status = "正在删除独立 AI 配置…";
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.DeleteProviderProfilePayload(id));
        // The form switches to new mode without waiting for the reply; the deleted profile stays
        // in profiles, and can be cycled to, until the next snapshot.
        this.profileIndex = -1;
        this.desiredProfileId = "";
        this.loadSelection();
    }

    private void setEditable(boolean enabled) {
        if (this.idBox == null) {
            return;
        }
        // The id box is editable only in new mode, and delete is enabled only with a selected
        // profile.
        this.idBox.m_94186_(enabled && this.profileIndex < 0);
        this.displayNameBox.m_94186_(enabled);
        this.publicModelBox.m_94186_(enabled);
        this.apiUrlBox.m_94186_(enabled);
        this.modelBox.m_94186_(enabled);
        this.keyBox.m_94186_(enabled);
        if (this.profileButton != null) {
            this.profileButton.f_93623_ = enabled;
        }
        if (this.presetButton != null) {
            this.presetButton.f_93623_ = enabled;
        }
        if (this.saveButton != null) {
            this.saveButton.f_93623_ = enabled;
        }
        if (this.deleteButton != null) {
            this.deleteButton.f_93623_ = enabled && this.profileIndex >= 0;
        }
    }

    private void refreshWidgets() {
        if (this.profileButton == null) {
            return;
        }
        // Uses the display name, or the profile id when that is blank, or "新建配置" in new mode.
        String name = this.profileIndex >= 0 && this.profileIndex < this.profiles.size()
                ? (this.profiles.get(this.profileIndex).displayName().isBlank()
                    ? this.profiles.get(this.profileIndex).profileId()
                    : this.profiles.get(this.profileIndex).displayName())
                : "新建配置";
        this.profileButton.m_93666_(Component.m_237113_("独立 AI 配置：" + name + "  （点击切换）"));
        this.presetButton.m_93666_(Component.m_237113_("供应商：" + presetLabel(this.preset) + "  （点击切换）"));
        this.deleteButton.f_93623_ = this.profileIndex >= 0;
    }

    /**
     * Linear search returning the first matching id, or -1 when none match.
     */
    private int indexOf(String profileId) {
        for (int i = 0; i < this.profiles.size(); i++) {
            if (this.profiles.get(i).profileId().equals(profileId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Same left/top formula as initForm so the drawn panel lines up with the widgets.
        int left = this.f_96543_ / 2 - 210;
        int top = Math.max(6, (this.f_96544_ / 2) - 200);
        int right = left + 420;
        int bottom = top + 372;
        graphics.m_280509_(left, top, right, bottom, -266725613);
        graphics.m_280509_(left, top, right, top + 3, -7586514);
        graphics.m_280509_(left, bottom - 3, right, bottom, -11774930);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 10, -1582920);
        graphics.m_280653_(this.f_96547_, Component.m_237113_("此处创建的是服务器侧独立 AI 配置；绑定后不再继承全局供应商、地址、密钥或模型"),
                this.f_96543_ / 2, top + 25, -3040378);
        graphics.m_280653_(this.f_96547_, Component.m_237113_("仅服务器管理员可修改；旧 API 密钥永远不会回传到客户端"),
                this.f_96543_ / 2, top + 38, -6445702);

        drawLabel(graphics, "配置标识", left + 26, top + 97);
        drawLabel(graphics, "显示名称", left + 26, top + 125);
        drawLabel(graphics, "公开模型名", left + 26, top + 153);
        drawLabel(graphics, "供应商", left + 26, top + 181);
        drawLabel(graphics, "API 地址", left + 26, top + 209);
        drawLabel(graphics, "模型", left + 26, top + 237);
        drawLabel(graphics, "API 密钥（Key）", left + 26, top + 265);
        // The status colour is chosen by substring: text containing "失败", "必须" or "只有" gets the
        // first colour, anything else the second.
        graphics.m_280653_(this.f_96547_, Component.m_237113_(this.status),
                this.f_96543_ / 2, top + 342,
                this.status.contains("失败") || this.status.contains("必须") || this.status.contains("只有")
                        ? -1865096 : -4209265);
        graphics.m_280653_(this.f_96547_, Component.m_237113_("已有配置编辑时可将密钥留空表示保持原密钥不变；密钥仅保存在服务器侧"),
                this.f_96543_ / 2, top + 357, -9472162);

        this.renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLabel(GuiGraphics graphics, String text, int x, int y) {
        graphics.m_280614_(this.f_96547_, Component.m_237113_(text), x, y, -3620955, false);
    }

    private static String normalizePreset(String value) {
        // Null becomes DEEPSEEK, known aliases map to a canonical entry and anything else becomes
        // CUSTOM; e.g. " doubao " trims and uppercases to DOUBAO, then maps to VOLCENGINE.
        String normalized = value == null ? "DEEPSEEK" : value.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "DEEPSEEK", "ZHIPU", "VOLCENGINE", "OPENAI", "GEMINI", "QWEN", "CUSTOM" -> normalized;
            case "ZHIPU_GLM" -> "ZHIPU";
            case "VOLCENGINE_DOUBAO", "DOUBAO" -> "VOLCENGINE";
            case "GOOGLE_GEMINI" -> "GEMINI";
            case "ALIBABA_QWEN" -> "QWEN";
            default -> "CUSTOM";
        };
    }

    private static String presetLabel(String value) {
        // Unknown values show the DeepSeek label, although preset normally holds a PRESETS entry.
        return switch (value) {
            case "DEEPSEEK" -> "DeepSeek";
            case "ZHIPU" -> "智谱 GLM";
            case "VOLCENGINE" -> "火山引擎 / 豆包";
            case "OPENAI" -> "OpenAI";
            case "GEMINI" -> "Google Gemini";
            case "QWEN" -> "阿里云通义千问";
            case "CUSTOM" -> "自定义 OpenAI 兼容接口";
            default -> "DeepSeek";
        };
    }

    public void m_7379_() {
        // Hands the stored parent screen to m_91152_; the back button calls this same method.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    public boolean m_7043_() {
        return false;
    }
}
