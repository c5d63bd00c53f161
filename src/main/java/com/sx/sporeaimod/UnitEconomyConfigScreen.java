/*
 * Lets the player edit three settings for each deployable unit listed by SporeUnitCatalog: an
 * explicit base cost, a tactical role override and a pursuit flag. The constructor reads the three
 * HiveConfig lists into sorted in-memory collections, builds one row per registered entity and
 * filters the rows by the search text. Layout then creates a fixed pool of widgets for each
 * visible slot, and refreshSlotWidgets rebinds that pool to whichever rows fall on the current
 * page. Edits change only the in-memory collections until saveAndClose writes all three lists back
 * in one ForgeConfigUpdates.save call and returns to the parent screen.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.ForgeConfigUpdates;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class UnitEconomyConfigScreen extends Screen {
    private static final int PANEL_MAX_WIDTH = 900;
    private static final int PANEL_MARGIN = 16;
    /**
     * rowsPerPage is clamped between this value and MAX_ROWS_PER_PAGE whatever the screen height.
     */
    private static final int MIN_ROWS_PER_PAGE = 4;
    private static final int MAX_ROWS_PER_PAGE = 18;
    /**
     * Vertical pitch of a row: rowY(slot) = 72 + slot * 34, so slot 2 starts at y 140.
     */
    private static final int ROW_HEIGHT = 34;
    private static final int ROW_START_Y = 72;
    /**
     * ARGB fill drawn over the whole screen instead of the standard background when the client and
     * its f_91073_ are non-null.
     */
    private static final int WORLD_TINT = 0x380A100A;
    private static final int ROW_SHADE = 0x28000000;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFA0A0A0;
    private static final int TEXT_ROLE = 0xFFD0D0D0;
    private static final int TEXT_MUTED = 0xFF808080;
    private static final int TEXT_WARNING = 0xFFE0A040;
    private static final int TEXT_ERROR = 0xFFFF7777;

    private final Screen parent;
    /**
     * Holds only explicit costs. An id missing here shows the default-cost hint and is left out of
     * the saved list.
     */
    private final TreeMap<String, Integer> baseCosts = new TreeMap<>();
    private final TreeMap<String, UnitTacticalRole> tacticalRoleOverrides = new TreeMap<>();
    private final TreeSet<String> pursuitIds = new TreeSet<>();
    /**
     * Accumulates every id read from config or touched by an edit on this screen.
     */
    private final TreeSet<String> configuredEntityIds = new TreeSet<>();
    /**
     * Ids whose cost editor last held unparseable or non-positive text. While this set is
     * non-empty, saveAndClose refuses to save.
     */
    private final Set<String> invalidCostIds = new HashSet<>();
    /**
     * Slot widget pools indexed by slot number. After layout each holds exactly rowsPerPage
     * entries, which refreshSlotWidgets checks before touching them.
     */
    private final List<EditBox> costEditors = new ArrayList<>();
    private final List<Button> roleButtons = new ArrayList<>();
    private final List<Button> pursuitButtons = new ArrayList<>();

    private List<UnitRow> rows = List.of();
    /**
     * Subset of rows matching searchQuery. Paging and visibleRow index into this list, not into
     * rows.
     */
    private List<UnitRow> filteredRows = List.of();
    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private String searchQuery = "";
    /**
     * Zero-based page into filteredRows, kept at or below pageCount() - 1 by applySearch.
     */
    private int page;
    private int panelLeft;
    private int panelWidth;
    private int rowsPerPage = MIN_ROWS_PER_PAGE;
    /**
     * Set while refreshSlotWidgets writes editor text, so the editors' responders ignore those
     * programmatic changes.
     */
    private boolean refreshingSlots;
    private Component status = Component.m_237119_();

    public UnitEconomyConfigScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.unit_economy.title"));
        this.parent = parent;
        loadConfiguredValues();
        rebuildRows();
        // Runs with the initial rowsPerPage of 4, so the first page clamp uses that size until
        // layout recomputes it.
        applySearch();
    }

    @Override
    protected void m_7856_() {
        // With a width of 1280: min(900, max(320, 1248)) = 900 wide, and panelLeft = (1280 - 900)
        // / 2 = 190.
        panelWidth = Math.min(PANEL_MAX_WIDTH, Math.max(320, this.f_96543_ - PANEL_MARGIN * 2));
        panelLeft = (this.f_96543_ - panelWidth) / 2;
        // Rows that fit between the header and the bottom buttons. A height of 480 gives (480 - 72
        // - 68) / 34 = 10, then clamped to 4..18.
        rowsPerPage = Math.max(MIN_ROWS_PER_PAGE,
                Math.min(MAX_ROWS_PER_PAGE, Math.max(1, (this.f_96544_ - ROW_START_Y - 68) / ROW_HEIGHT)));
        // rowsPerPage may have changed, so the page is clamped again against the new page count.
        applySearch();

        // A 900-wide panel gives 810, capped to 320. The minimum of 120 leaves room for the two
        // paging buttons at the right.
        int searchWidth = Math.min(320, Math.max(120, panelWidth - 90));
        searchBox = new EditBox(this.f_96547_, panelLeft, 27, searchWidth, 20,
                Component.m_237115_("spore_ai.unit_economy.search"));
        searchBox.m_94199_(128);
        searchBox.m_94144_(searchQuery);
        // Any text change jumps back to the first page, because the old page may not exist in the
        // new filtered list.
        searchBox.m_94151_(value -> {
            searchQuery = value == null ? "" : value;
            page = 0;
            applySearch();
            refreshSlotWidgets();
        });
        m_142416_(searchBox);

        int panelRight = panelLeft + panelWidth;
        previousButton = m_142416_(Button.m_253074_(Component.m_237113_("‹"), ignored -> {
            if (page > 0) {
                page--;
                refreshSlotWidgets();
            }
        }).m_252987_(panelRight - 64, 27, 30, 20).m_253136_());
        nextButton = m_142416_(Button.m_253074_(Component.m_237113_("›"), ignored -> {
            if (page + 1 < pageCount()) {
                page++;
                refreshSlotWidgets();
            }
        }).m_252987_(panelRight - 30, 27, 30, 20).m_253136_());

        int costX = baseCostX();
        int roleX = tacticalRoleX();
        int pursuitX = pursuitX();
        // Spans from the 86% column to the panel's right edge, about 14% of the width, never less
        // than 54.
        int pursuitWidth = Math.max(54, panelRight - pursuitX);
        // Emptied so the pools hold only this pass's widgets and their sizes match the current
        // rowsPerPage.
        costEditors.clear();
        roleButtons.clear();
        pursuitButtons.clear();
        for (int slot = 0; slot < rowsPerPage; slot++) {
            // The callbacks capture the slot index, not a row, so each click resolves its row
            // through visibleRow for the page shown at that moment.
            int capturedSlot = slot;
            // Fills the gap up to the cost column less 8 pixels. A 900-wide panel gives 585 - 324
            // - 8 = 253.
            int roleWidth = Math.max(70, costX - roleX - 8);
            Button role = Button.m_253074_(Component.m_237119_(), ignored -> cycleTacticalRole(capturedSlot))
                    .m_252987_(roleX, rowY(slot) + 2, roleWidth, 20).m_253136_();
            roleButtons.add(m_142416_(role));

            EditBox cost = new EditBox(this.f_96547_, costX, rowY(slot) + 3,
                    Math.max(56, panelWidth * 9 / 100), 18,
                    Component.m_237115_("spore_ai.unit_economy.base_cost"));
            // Caps input at seven characters.
            cost.m_94199_(7);
            cost.m_94151_(value -> onCostChanged(capturedSlot, value));
            costEditors.add(m_142416_(cost));

            // Starts with the same label refreshSlotWidgets uses for ids not in pursuitIds.
            Button pursuit = Button.m_253074_(CommonComponents.f_130654_, ignored -> togglePursuit(capturedSlot))
                    .m_252987_(pursuitX, rowY(slot) + 2, pursuitWidth, 20).m_253136_();
            pursuitButtons.add(m_142416_(pursuit));
        }

        int bottom = this.f_96544_ - 28;
        m_142416_(Button.m_253074_(
                Component.m_237115_("spore_ai.configuration.Economy_Costs.button"),
                ignored -> openFullEconomySection())
                .m_252987_(panelLeft, bottom, Math.min(190, panelWidth / 3), 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.unit_economy.save"),
                        ignored -> saveAndClose())
                .m_252987_(this.f_96543_ / 2 - 95, bottom, 90, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("spore_ai.unit_economy.cancel"),
                        ignored -> m_7379_())
                .m_252987_(this.f_96543_ / 2 + 5, bottom, 90, 20).m_253136_());
        // Binds the freshly created slots to the current page and sets the paging buttons' active
        // state.
        refreshSlotWidgets();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, WORLD_TINT);
        } else {
            m_280273_(graphics);
        }
        // Row shading goes under the widgets drawn by super, and the text is drawn over them.
        renderRowBackgrounds(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        renderForegroundText(graphics);
    }

    private void renderRowBackgrounds(GuiGraphics graphics) {
        for (int slot = 0; slot < rowsPerPage; slot++) {
            if (visibleRow(slot) == null) continue;
            int y = rowY(slot);
            // The shade extends 4 pixels past each side of the panel and covers y - 3 to y + 30 of
            // the 34-pixel row.
            graphics.m_280509_(panelLeft - 4, y - 3, panelLeft + panelWidth + 4, y + ROW_HEIGHT - 4, ROW_SHADE);
        }
    }

    private void renderForegroundText(GuiGraphics graphics) {
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 9, TEXT_PRIMARY);
        int entityX = entityX();
        int roleX = tacticalRoleX();
        int costX = baseCostX();
        int pursuitX = pursuitX();
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.unit_economy.entity_id"),
                entityX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.unit_economy.tactical_role"),
                roleX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.unit_economy.base_cost"),
                costX, 55, TEXT_SECONDARY, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.unit_economy.pursuit_allowed"),
                pursuitX, 55, TEXT_SECONDARY, false);

        for (int slot = 0; slot < rowsPerPage; slot++) {
            UnitRow row = visibleRow(slot);
            if (row == null) continue;
            int y = rowY(slot);
            graphics.m_280614_(this.f_96547_, row.displayName(), entityX, y, TEXT_PRIMARY, false);
            graphics.m_280056_(this.f_96547_, row.entityId(), entityX, y + 11, TEXT_SECONDARY, false);
            if (!row.registered()) {
                graphics.m_280614_(this.f_96547_, Component.m_237115_("spore_ai.unit_economy.unregistered"),
                        entityX, y + 22, TEXT_WARNING, false);
            }
            // With no explicit cost, a muted line under the editor shows the value of
            // HiveConfig.DEFAULT_UNIT_BASE_COST.
            if (!baseCosts.containsKey(row.entityId())) {
                graphics.m_280614_(this.f_96547_, Component.m_237110_("spore_ai.unit_economy.using_default",
                                HiveConfig.DEFAULT_UNIT_BASE_COST.get()),
                        costX, y + 23, TEXT_MUTED, false);
            }
        }
        if (!status.getString().isBlank()) {
            graphics.m_280653_(this.f_96547_, status, panelLeft + panelWidth / 2, this.f_96544_ - 42, TEXT_ERROR);
        }
    }

    @Override
    public void m_7379_() {
        // Cancel also routes here, so leaving this way drops all unsaved edits.
        if (this.f_96541_ != null) this.f_96541_.m_91152_(parent);
    }

    /**
     * Column origins as fractions of the panel. With left 190 and width 900 they fall at 190, 514,
     * 775 and 964.
     */
    private int entityX() { return panelLeft; }
    private int tacticalRoleX() { return panelLeft + panelWidth * 36 / 100; }
    private int baseCostX() { return panelLeft + panelWidth * 65 / 100; }
    private int pursuitX() { return panelLeft + panelWidth * 86 / 100; }

    /**
     * Malformed cost entries are skipped without any message. Duplicate ids keep the last value
     * read, because TreeMap.put overwrites.
     */
    private void loadConfiguredValues() {
        for (final String raw : HiveConfig.UNIT_BASE_COSTS.get()) {
            if (raw == null) continue;
            // Splits at the last '='. An entry with no '=', a leading '=' or a trailing '=' is
            // skipped; "spore:foo=12" yields id spore:foo and cost 12.
            int separator = raw.lastIndexOf('=');
            if (separator <= 0 || separator >= raw.length() - 1) continue;
            String entityId = normalizeEntityId(raw.substring(0, separator));
            Integer cost = parsePositiveCost(raw.substring(separator + 1));
            if (entityId != null && cost != null) {
                baseCosts.put(entityId, cost);
                configuredEntityIds.add(entityId);
            }
        }
        for (final String raw : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            String entityId = normalizeEntityId(raw);
            if (entityId == null) continue;
            pursuitIds.add(entityId);
            configuredEntityIds.add(entityId);
        }
        // Overrides come already parsed by UnitTacticalRoleResolver, keyed by entity id.
        tacticalRoleOverrides.putAll(
                UnitTacticalRoleResolver.configuredOverrides(HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()));
    }

    private void rebuildRows() {
        // The TreeSet removes duplicate catalog ids. Only ids present in the entity registry
        // become rows, sorted by id.
        rows = new TreeSet<>(SporeUnitCatalog.deployableUnitIds()).stream()
                .filter(this::isRegisteredEntity)
                .map(this::createRow)
                .sorted(Comparator.comparing(UnitRow::entityId)).toList();
    }

    private boolean isRegisteredEntity(final String entityId) {
        // An id that fails to parse counts as unregistered.
        final ResourceLocation id = ResourceLocation.m_135820_(entityId);
        return id != null && BuiltInRegistries.f_256780_.m_7804_(id);
    }

    private UnitRow createRow(String entityId) {
        ResourceLocation id = ResourceLocation.m_135820_(entityId);
        boolean registered = id != null && BuiltInRegistries.f_256780_.m_7804_(id);
        return new UnitRow(entityId, displayName(entityId, registered), registered);
    }

    /**
     * Label fallback chain: the entity type's translation, then the key "spore_ai.unit." plus the
     * id path (spore:foo gives spore_ai.unit.foo), then the raw id.
     */
    private Component displayName(final String entityId, final boolean registered) {
        if (!registered) return Component.m_237113_(entityId);
        final ResourceLocation id = ResourceLocation.m_135820_(entityId);
        if (id == null) return Component.m_237113_(entityId);
        final EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        final String entityTranslationKey = type.m_20675_();
        if (I18n.m_118936_(entityTranslationKey)) {
            return Component.m_237113_(I18n.m_118938_(entityTranslationKey));
        }
        final String aliasKey = "spore_ai.unit." + id.m_135815_();
        if (I18n.m_118936_(aliasKey)) return Component.m_237113_(I18n.m_118938_(aliasKey));
        return Component.m_237113_(entityId);
    }

    /**
     * The pending in-memory overrides are serialized and passed in, so the label reflects unsaved
     * edits. A role constant A_B uses the key suffix "a_b" if translated, otherwise the text "A
     * B".
     */
    private Component tacticalRole(final String entityId) {
        final UnitTacticalRole role = UnitTacticalRoleResolver.effectiveRole(entityId,
                UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
        final String roleKey = "spore_ai.unit_economy.role." + role.name().toLowerCase(Locale.ROOT);
        if (I18n.m_118936_(roleKey)) return Component.m_237115_(roleKey);
        return Component.m_237113_(role.name().replace('_', ' '));
    }

    private void applySearch() {
        filteredRows = rows.stream().filter(row -> matchesSearch(row, searchQuery)).toList();
        int maxPage = Math.max(0, pageCount() - 1);
        if (page > maxPage) page = maxPage;
    }

    /**
     * Matching is a case-insensitive substring test on either the id or the display name. A null
     * or blank query matches every row.
     */
    private boolean matchesSearch(UnitRow row, String query) {
        if (query == null || query.isBlank()) return true;
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return row.entityId().toLowerCase(Locale.ROOT).contains(needle)
                || row.displayName().getString().toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * Returns early until layout has built pools matching rowsPerPage.
     */
    private void refreshSlotWidgets() {
        if (costEditors.size() != rowsPerPage
                || roleButtons.size() != rowsPerPage
                || pursuitButtons.size() != rowsPerPage) return;
        // The guard is cleared in finally, so an exception while binding cannot leave cost input
        // permanently ignored.
        refreshingSlots = true;
        try {
            for (int slot = 0; slot < rowsPerPage; slot++) {
                UnitRow row = visibleRow(slot);
                EditBox cost = costEditors.get(slot);
                Button role = roleButtons.get(slot);
                Button pursuit = pursuitButtons.get(slot);
                boolean visible = row != null;
                // Each widget is both hidden and deactivated when its slot has no row, so empty
                // slots can't be clicked or typed into.
                cost.f_93624_ = visible;
                cost.f_93623_ = visible;
                role.f_93624_ = visible;
                role.f_93623_ = visible;
                pursuit.f_93624_ = visible;
                pursuit.f_93623_ = visible;
                if (!visible) {
                    cost.m_94144_("");
                    role.m_93666_(Component.m_237119_());
                    pursuit.m_93666_(CommonComponents.f_130654_);
                    continue;
                }
                Integer explicit = baseCosts.get(row.entityId());
                // An empty editor means "use the default", which is why the default hint is drawn
                // only when baseCosts lacks the id.
                cost.m_94144_(explicit == null ? "" : Integer.toString(explicit));
                role.m_93666_(tacticalRole(row.entityId()));
                pursuit.m_93666_(pursuitIds.contains(row.entityId())
                        ? CommonComponents.f_130653_ : CommonComponents.f_130654_);
            }
        } finally {
            refreshingSlots = false;
        }
        // Paging buttons are enabled only when a neighbouring page exists.
        if (previousButton != null) previousButton.f_93623_ = page > 0;
        if (nextButton != null) nextButton.f_93623_ = page + 1 < pageCount();
    }

    /**
     * Blank input removes the explicit cost. Bad input such as "0", "-5" or "abc" leaves the
     * previous stored cost unchanged but flags the id, which blocks saving.
     */
    private void onCostChanged(int slot, String raw) {
        if (refreshingSlots) return;
        UnitRow row = visibleRow(slot);
        if (row == null) return;
        String value = raw == null ? "" : raw.trim();
        if (value.isEmpty()) {
            baseCosts.remove(row.entityId());
            invalidCostIds.remove(row.entityId());
            status = Component.m_237119_();
            return;
        }
        Integer parsed = parsePositiveCost(value);
        if (parsed == null) {
            invalidCostIds.add(row.entityId());
            status = Component.m_237115_("spore_ai.unit_economy.invalid_cost");
            return;
        }
        baseCosts.put(row.entityId(), parsed);
        configuredEntityIds.add(row.entityId());
        invalidCostIds.remove(row.entityId());
        status = Component.m_237119_();
    }

    private void togglePursuit(int slot) {
        UnitRow row = visibleRow(slot);
        if (row == null) return;
        // Set.add returns false when the id is already present, so the id is removed instead,
        // toggling the flag.
        if (!pursuitIds.add(row.entityId())) pursuitIds.remove(row.entityId());
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    /**
     * Cycles through roles in declaration order. With roles A, B, C and a resolved default of B,
     * clicks go C, then clear (back to B), then C again. An explicit last role clears the override
     * rather than wrapping, while a default that is already last wraps to the first role.
     */
    private void cycleTacticalRole(final int slot) {
        final UnitRow row = visibleRow(slot);
        if (row == null) return;
        final UnitTacticalRole explicit = tacticalRoleOverrides.get(row.entityId());
        final UnitTacticalRole current = explicit != null ? explicit
                : UnitTacticalRoleResolver.effectiveRole(row.entityId(), List.of());
        final UnitTacticalRole[] roles = UnitTacticalRole.values();
        if (explicit != null && current.ordinal() == roles.length - 1) {
            tacticalRoleOverrides.remove(row.entityId());
        } else {
            tacticalRoleOverrides.put(row.entityId(), roles[(current.ordinal() + 1) % roles.length]);
        }
        configuredEntityIds.add(row.entityId());
        refreshSlotWidgets();
    }

    /**
     * Produces "id=cost" strings in sorted id order, the same form loadConfiguredValues parses.
     */
    private List<String> serializedBaseCosts() {
        return baseCosts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue()).toList();
    }

    private void saveAndClose() {
        if (!invalidCostIds.isEmpty()) {
            status = Component.m_237115_("spore_ai.unit_economy.invalid_cost");
            return;
        }
        try {
            // All three lists are set inside one save callback, so they are written together.
            ForgeConfigUpdates.save(HiveConfig.SPEC, () -> {
                HiveConfig.UNIT_BASE_COSTS.set(serializedBaseCosts());
                HiveConfig.PROTO_PURSUIT_UNITS.set(new ArrayList<>(pursuitIds));
                HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES
                        .set(UnitTacticalRoleResolver.serializeOverrides(tacticalRoleOverrides));
            });
        } catch (RuntimeException failure) {
            status = Component.m_237113_("保存失败，请稍后重试。");
            return;
        }
        m_7379_();
    }

    private void openFullEconomySection() {
        if (this.f_96541_ == null) return;
        // Passes this screen as parent, so returning from the section screen comes back here.
        this.f_96541_.m_91152_(new AIConfigurationSectionScreen(this, "Economy_Costs", true));
    }

    private UnitRow visibleRow(int slot) {
        // Page 2 with 10 rows per page puts slot 3 at index 23. Indexes past the filtered list
        // give null, meaning an empty slot.
        int index = page * rowsPerPage + slot;
        return index >= 0 && index < filteredRows.size() ? filteredRows.get(index) : null;
    }

    private int pageCount() {
        // Ceiling division with a floor of one page: 23 rows at 10 per page gives 3, and 0 rows
        // still gives 1.
        return Math.max(1, (filteredRows.size() + rowsPerPage - 1) / rowsPerPage);
    }

    private static int rowY(int slot) { return ROW_START_Y + slot * ROW_HEIGHT; }

    /**
     * Returns null for null input, non-numeric text, values that overflow int, and zero or
     * negative numbers.
     */
    private static Integer parsePositiveCost(String raw) {
        if (raw == null) return null;
        try {
            int value = Integer.parseInt(raw.trim());
            return value > 0 ? value : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Trims and lowercases before parsing, then lets SporeUnitCatalog map the id to its canonical
     * form. Unparseable ids give null.
     */
    private static String normalizeEntityId(String raw) {
        if (raw == null) return null;
        ResourceLocation id = ResourceLocation.m_135820_(raw.trim().toLowerCase(Locale.ROOT));
        return id == null ? null : SporeUnitCatalog.canonicalizeId(id.toString());
    }

    private record UnitRow(String entityId, Component displayName, boolean registered) {}
}
