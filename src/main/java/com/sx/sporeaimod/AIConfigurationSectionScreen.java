/*
 * A paged editor for HiveConfig, built from the spec's own tree of sections and values. m_7856_
 * turns rows() into buttons and editors for the current page. Each edit passes through typed and
 * change into the edits and invalid maps, which the labels' colours and save() read. Subsections
 * open new instances of this screen with this one as parent, so leaving always walks back one
 * level. Nothing is written until save() applies every pending edit in a single
 * ForgeConfigUpdates.save call.
 */
package com.sx.sporeaimod;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;
import com.sx.sporeaimod.forge.TranslatableEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Editor of HiveConfig. Without a section it is the root screen: one button per top-level section
 * and one for the token usage view. With a section (a path such as "War" or "War.coreRaid") it
 * lists that level's values, each with an editor (a toggle, a cycle over enum constants, or a
 * text box for numbers, text and comma-separated lists), and buttons into its subsections. Edits
 * are checked against the value's spec as they are typed and saved together through
 * ForgeConfigUpdates. In the normal view the unit lists that UnitEconomyConfigScreen edits are
 * replaced by a button to that editor; the full view (full = true, opened from that editor) shows
 * them as plain values too. Leaving returns to the parent screen.
 */
public class AIConfigurationSectionScreen extends Screen {
    /**
     * Each row is a 20-pixel widget plus a 4-pixel gap.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int ROWS_TOP = 44;
    private static final int TEXT = 0xFFE0E0E0;
    private static final int MUTED = 0xFFA0A0A0;
    private static final int ERROR = 0xFFFF7777;

    private final Screen parent;
    private final List<String> path;
    private final boolean full;
    /** Valid changed values, applied on save. */
    private final Map<ForgeConfigSpec.ConfigValue<?>, Object> edits = new LinkedHashMap<>();
    /** What is typed in each text editor, kept across widget rebuilds. */
    private final Map<ForgeConfigSpec.ConfigValue<?>, String> typed = new HashMap<>();
    /**
     * Values whose typed text failed to parse or failed the spec's test; while this set is
     * non-empty, save() refuses to write.
     */
    private final Set<ForgeConfigSpec.ConfigValue<?>> invalid = new HashSet<>();
    /**
     * Filled again on every layout and drawn by m_88315_ beside their editors.
     */
    private final List<Label> labels = new ArrayList<>();
    /**
     * Zero-based; it survives rebuilds and is clamped against pages on each layout.
     */
    private int page;
    private int pages = 1;
    private Component status = Component.m_237119_();

    /** A value's name, drawn left of its editor in the colour of its state. */
    private record Label(ForgeConfigSpec.ConfigValue<?> value, Component text, int x, int y, int width) {
    }

    /**
     * The root screen: with no section, rows() lists only subsection buttons and the token usage
     * button.
     */
    public AIConfigurationSectionScreen(Screen parent) {
        this(parent, "", false);
    }

    protected AIConfigurationSectionScreen(Screen parent, String section, boolean full) {
        super(title(section));
        this.parent = parent;
        // A dotted section becomes one path element per level, e.g. "War.coreRaid" gives [War,
        // coreRaid].
        this.path = section == null || section.isBlank() ? List.of() : List.of(section.split("\\."));
        this.full = full;
    }

    private static Component title(String section) {
        if (section == null || section.isBlank()) {
            return Component.m_264568_("spore_ai.configuration.title", "Spore AI 设置");
        }
        // The title comes from the last path element only, so "War.coreRaid" is titled by
        // "coreRaid".
        return sectionLabel(section.substring(section.lastIndexOf('.') + 1));
    }

    private static Component sectionLabel(String name) {
        return Component.m_264568_("spore_ai.configuration." + name, name.replace('_', ' '));
    }

    @Override
    protected void m_7856_() {
        labels.clear();
        int panelWidth = Math.min(560, f_96543_ - 32);
        int left = (f_96543_ - panelWidth) / 2;
        // With height 240 this gives (240 - 44 - 64) / 24 = 5 rows; at least one row is always
        // shown.
        int rowsPerPage = Math.max(1, (f_96544_ - ROWS_TOP - 64) / ROW_HEIGHT);
        List<Row> rows = rows();
        // Ceiling division: 12 rows at 5 per page give (12 + 4) / 5 = 3 pages.
        pages = Math.max(1, (rows.size() + rowsPerPage - 1) / rowsPerPage);
        // Clamped because a resize can lower the page count below the page kept from before.
        page = Math.max(0, Math.min(pages - 1, page));
        // Editors take the right 9/20 of the panel: at width 400, panelWidth is 368, left is 16,
        // editorX is 16 + 202 = 218 and editorWidth is 166.
        int editorX = left + panelWidth * 11 / 20;
        int editorWidth = left + panelWidth - editorX;
        for (int i = page * rowsPerPage; i < Math.min(rows.size(), (page + 1) * rowsPerPage); i++) {
            int y = ROWS_TOP + (i - page * rowsPerPage) * ROW_HEIGHT;
            Row row = rows.get(i);
            // Rows without a value are navigation rows and span the full panel width.
            if (row.value() == null) {
                m_142416_(Button.m_253074_(Component.m_237113_("› ").m_7220_(row.label()), button -> row.open().run())
                        .m_252987_(left, y, panelWidth, 20).m_253136_());
            } else {
                labels.add(new Label(row.value(), row.label(), left, y + 6, editorX - left - 6));
                m_142416_(editor(row.value(), editorX, y, editorWidth));
            }
        }
        int bottom = f_96544_ - 28;
        Button previous = m_142416_(Button.m_253074_(Component.m_237113_("‹"), button -> {
            page--;
            m_232761_();
        }).m_252987_(left, bottom - 24, 40, 20).m_253136_());
        // Set true only when an earlier page exists; next, below, only when a later one does.
        previous.f_93623_ = page > 0;
        Button next = m_142416_(Button.m_253074_(Component.m_237113_("›"), button -> {
            page++;
            m_232761_();
        }).m_252987_(left + panelWidth - 40, bottom - 24, 40, 20).m_253136_());
        next.f_93623_ = page + 1 < pages;
        // The root lists no values (see rows()), so it needs only a done button; section levels
        // get save and cancel.
        if (path.isEmpty()) {
            m_142416_(Button.m_253074_(Component.m_237115_("gui.done"), button -> m_7379_())
                    .m_252987_(f_96543_ / 2 - 60, bottom, 120, 20).m_253136_());
        } else {
            m_142416_(Button.m_253074_(Component.m_237113_("保存"), button -> save())
                    .m_252987_(f_96543_ / 2 - 95, bottom, 90, 20).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_("取消"), button -> m_7379_())
                    .m_252987_(f_96543_ / 2 + 5, bottom, 90, 20).m_253136_());
        }
    }

    /** One line of the list: a value with its editor, or a button (value null) that opens something. */
    private record Row(Component label, ForgeConfigSpec.ConfigValue<?> value, Runnable open) {
    }

    private List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        // get(path) walks the nested levels; a path that names no level gives null and an empty
        // list.
        UnmodifiableConfig level = path.isEmpty() ? HiveConfig.SPEC.getValues() : HiveConfig.SPEC.getValues().get(path);
        if (level == null) return rows;
        boolean unitEditorListed = false;
        for (Map.Entry<String, Object> entry : level.valueMap().entrySet()) {
            String name = entry.getKey();
            if (entry.getValue() instanceof UnmodifiableConfig) {
                rows.add(new Row(sectionLabel(name), null, () -> f_96541_.m_91152_(child(name))));
            } else if (entry.getValue() instanceof ForgeConfigSpec.ConfigValue<?> value && !path.isEmpty()) {
                // In the normal view the unit lists collapse into one button, placed where the
                // first of them appears.
                if (!full && unitEconomyValue(value)) {
                    if (!unitEditorListed) {
                        unitEditorListed = true;
                        rows.add(new Row(Component.m_264568_("spore_ai.unit_economy.title", "单位经济"), null,
                                () -> f_96541_.m_91152_(new UnitEconomyConfigScreen(this))));
                    }
                } else if (HiveConfig.SPEC.isLoaded()) {
                    rows.add(new Row(valueLabel(value, name), value, null));
                }
            }
        }
        // Added last, after all sections.
        if (path.isEmpty()) {
            rows.add(new Row(Component.m_237115_("spore_ai.tokens.title"), null,
                    () -> f_96541_.m_91152_(new TokenUsageScreen(this))));
        }
        return rows;
    }

    /** The screen of a subsection; from the root, War opens its own section screen. */
    private Screen child(String name) {
        if (path.isEmpty()) {
            return name.equals("War") ? new WarConfigurationSectionScreen(this)
                    : new AIConfigurationSectionScreen(this, name, false);
        }
        // The full flag carries down, so subsections opened from the full view stay full.
        return new AIConfigurationSectionScreen(this, String.join(".", path) + "." + name, full);
    }

    /** The lists UnitEconomyConfigScreen saves: base costs, tactical roles and pursuit units. */
    private static boolean unitEconomyValue(ForgeConfigSpec.ConfigValue<?> value) {
        return value == HiveConfig.UNIT_BASE_COSTS || value == HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES
                || value == HiveConfig.PROTO_PURSUIT_UNITS;
    }

    private static ForgeConfigSpec.ValueSpec spec(ForgeConfigSpec.ConfigValue<?> value) {
        return HiveConfig.SPEC.getSpec().get(value.getPath());
    }

    private Component valueLabel(ForgeConfigSpec.ConfigValue<?> value, String name) {
        String key = spec(value).getTranslationKey();
        // Without a translation key, the key is built from the last path element and the value
        // name, e.g. "spore_ai.configuration.War.name", and the raw name is the fallback text.
        return Component.m_264568_(key == null ? "spore_ai.configuration." + path.get(path.size() - 1) + "." + name : key, name);
    }

    /** The value shown: the pending edit, else the loaded one. */
    private Object current(ForgeConfigSpec.ConfigValue<?> value) {
        return edits.containsKey(value) ? edits.get(value) : value.get();
    }

    private AbstractWidget editor(ForgeConfigSpec.ConfigValue<?> value,
            int x, int y, int width) {
        Object shown = current(value);
        String comment = spec(value).getComment();
        Tooltip tooltip = comment == null ? null : Tooltip.m_257550_(Component.m_237113_(comment));
        // The editor is chosen by the runtime type of the shown value, pending edit included.
        if (shown instanceof Boolean on) {
            Button toggle = Button.m_253074_(Component.m_237113_(on ? "开" : "关"), button -> {
                // on is captured at build time, so the widgets must be rebuilt before the next
                // click can flip from the new state.
                change(value, !on);
                m_232761_();
            }).m_252987_(x, y, width, 20).m_253136_();
            toggle.m_257544_(tooltip);
            return toggle;
        }
        if (shown instanceof Enum<?> constant) {
            Object[] constants = constant.getDeclaringClass().getEnumConstants();
            Button cycle = Button.m_253074_(constant instanceof TranslatableEnum named ? named.getTranslatedName()
                    : Component.m_237113_(constant.name()), button -> {
                // Wraps around: with three constants, ordinal 2 moves to (2 + 1) % 3 = 0.
                change(value, constants[(constant.ordinal() + 1) % constants.length]);
                m_232761_();
            }).m_252987_(x, y, width, 20).m_253136_();
            cycle.m_257544_(tooltip);
            return cycle;
        }
        EditBox box = new EditBox(f_96547_, x, y, width, 20, valueLabel(value, value.getPath().get(value.getPath().size() - 1)));
        // A higher length limit keeps long comma-separated lists from being cut off.
        box.m_94199_(4096);
        // Text already typed wins over the formatted value, so invalid input survives page
        // changes.
        box.m_94144_(typed.getOrDefault(value, format(shown)));
        box.m_94151_(text -> typed(value, text));
        box.m_257544_(tooltip);
        return box;
    }

    private static String format(Object value) {
        if (value instanceof List<?> list) {
            // Lists are joined with ", ", which typed() splits again on commas, e.g. [1, 2] shows
            // as "1, 2".
            return String.join(", ", list.stream().map(String::valueOf).toList());
        }
        return String.valueOf(value);
    }

    /**
     * Reads typed text as the value's type (a whole number, a decimal number, text, or a
     * comma-separated list of whole numbers or text, as the default list holds) and keeps it as an
     * edit when the spec accepts it; otherwise the value is marked invalid.
     */
    private void typed(ForgeConfigSpec.ConfigValue<?> value, String text) {
        // Stored before parsing so that invalid text is still shown after a rebuild.
        typed.put(value, text);
        Object loaded = value.get();
        Object parsed;
        try {
            // The target type comes from the loaded value, not from the text.
            if (loaded instanceof Integer) {
                parsed = Integer.parseInt(text.trim());
            } else if (loaded instanceof Long) {
                parsed = Long.parseLong(text.trim());
            } else if (loaded instanceof Double) {
                parsed = Double.parseDouble(text.trim());
            } else if (loaded instanceof List<?>) {
                // Whether list items are numbers is judged by the first default element; an empty
                // default list makes every item text.
                boolean numbers = value.getDefault() instanceof List<?> defaults && !defaults.isEmpty()
                        && defaults.get(0) instanceof Integer;
                List<Object> items = new ArrayList<>();
                // Blank items are dropped: "3, ,5" gives [3, 5] and an empty box gives an empty
                // list.
                for (String item : Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList()) {
                    items.add(numbers ? (Object) Integer.parseInt(item) : item);
                }
                parsed = items;
            } else {
                parsed = text;
            }
        } catch (NumberFormatException notANumber) {
            invalid.add(value);
            // Dropping the earlier valid edit keeps a stale value from being saved behind the red
            // entry.
            edits.remove(value);
            return;
        }
        // The spec's test applies the value's range or validator to the parsed value.
        if (!spec(value).test(parsed)) {
            invalid.add(value);
            edits.remove(value);
            return;
        }
        invalid.remove(value);
        change(value, parsed);
    }

    private void change(ForgeConfigSpec.ConfigValue<?> value, Object next) {
        status = Component.m_237119_();
        // Returning to the loaded value removes the edit, so the label goes back to its normal
        // colour.
        if (next.equals(value.get())) {
            edits.remove(value);
        } else {
            edits.put(value, next);
        }
    }

    /** Saves every valid edit in one go and goes back; any invalid value blocks the save. */
    private void save() {
        if (!invalid.isEmpty()) {
            status = Component.m_237113_("有无效的值（红色），未保存。");
            return;
        }
        if (!edits.isEmpty()) {
            try {
                // All edits are set inside one save call; if it throws, edits and typed text stay
                // so the save can be retried.
                ForgeConfigUpdates.save(HiveConfig.SPEC, () -> edits.forEach(AIConfigurationSectionScreen::set));
            } catch (RuntimeException failure) {
                status = Component.m_237113_("保存失败，请稍后重试。");
                return;
            }
            edits.clear();
            typed.clear();
        }
        // Reached also when nothing was edited, so saving with no changes just leaves.
        m_7379_();
    }

    @SuppressWarnings("unchecked")
    private static void set(ForgeConfigSpec.ConfigValue<?> value, Object next) {
        ((ForgeConfigSpec.ConfigValue<Object>) value).set(next);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 12, TEXT);
        // The level comment takes precedence; the not-loaded notice shows only when a section has
        // no comment.
        String comment = path.isEmpty() ? null : HiveConfig.SPEC.getLevelComment(path);
        if (comment != null) {
            graphics.m_280137_(f_96547_, f_96547_.m_92834_(comment, f_96543_ - 40), f_96543_ / 2, 26, MUTED);
        } else if (!path.isEmpty() && !HiveConfig.SPEC.isLoaded()) {
            graphics.m_280137_(f_96547_, "配置尚未加载，暂时无法编辑。", f_96543_ / 2, 26, ERROR);
        }
        for (Label label : labels) {
            // Names are cut to the label width. The colour is red when the value is invalid,
            // yellow when it has a pending edit, otherwise normal; red takes precedence.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(label.text().getString(), label.width()),
                    label.x(), label.y(), invalid.contains(label.value()) ? ERROR
                            : edits.containsKey(label.value()) ? 0xFFFFE080 : TEXT, false);
        }
        if (pages > 1) {
            // Shown one-based, e.g. "2/3" on the middle of three pages.
            graphics.m_280137_(f_96547_, (page + 1) + "/" + pages, f_96543_ / 2, f_96544_ - 46, MUTED);
        }
        if (!status.getString().isEmpty()) {
            graphics.m_280137_(f_96547_, status.getString(), f_96543_ / 2, f_96544_ - 60, ERROR);
        }
        // Called last, so the widgets are drawn over the background and labels.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_7379_() {
        // Cancel and the successful end of save() both come here; edits not saved are lost with
        // this screen.
        f_96541_.m_91152_(parent);
    }
}
