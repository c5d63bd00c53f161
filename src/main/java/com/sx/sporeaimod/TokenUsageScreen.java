package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Displays server-side token usage on the client. Opening the screen or pressing refresh sends a
 * request. Each tick polls TokenUsagePayloads.clientSnapshot to notice when a reply arrives, and
 * render draws totals, a per-route breakdown and advice for the selected mind. The web button
 * writes the current snapshot through TokenUsageWebExport and opens the result. selectedMind is
 * shared by the selector, the label and the entry filter, and always holds "all", "unattributed"
 * or a UUID string.
 */
public final class TokenUsageScreen extends MindResponsiveFormScreen {
    private final Screen parent;
    private Button refresh;
    private int refreshTicks;
    private Component notice = Component.m_237119_();
    private Button mindSelector;
    private String selectedMind = "all";
    /**
     * Compared by reference in the tick method to detect that a new snapshot has replaced the
     * previous one.
     */
    private TokenUsagePayloads.Snapshot observedSnapshot;

    public TokenUsageScreen(Screen parent) {
        super(Component.m_237115_("spore_ai.tokens.title"));
        this.parent = parent;
    }

    /**
     * Normalizes the id through UUID parsing, so an uppercase id becomes lowercase and matches the
     * strings used in the filters. A null or malformed id is caught and falls back to "all".
     */
    public TokenUsageScreen(Screen parent, String mindId) {
        this(parent);
        try {
            selectedMind = UUID.fromString(mindId).toString();
        } catch (Exception ignored) {
            selectedMind = "all";
        }
    }

    @Override
    protected int formWidth() {
        return 480;
    }

    @Override
    protected int formHeight() {
        return 362;
    }

    @Override
    protected void initForm() {
        refresh = m_142416_(
                Button.m_253074_(Component.m_237115_("spore_ai.tokens.refresh"), button -> request())
                        .m_252987_(24, 316, 132, 22)
                        .m_253136_());
        m_142416_(
                Button.m_253074_(Component.m_237115_("spore_ai.tokens.web"), button -> openWeb())
                        .m_252987_(166, 316, 150, 22)
                        .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252987_(326, 316, 130, 22)
                .m_253136_());
        // The button starts labeled "all" even when the constructor picked a mind. The label is
        // corrected by updateMindLabel once a snapshot arrives.
        mindSelector = m_142416_(Button.m_253074_(text("all"), button -> cycleMind())
                .m_252987_(24, 60, 432, 20)
                .m_253136_());
        request();
    }

    private void cycleMind() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // Cycling is disabled until an authorized snapshot is present, because the list of choices
        // comes from its minds.
        if (snapshot == null || !snapshot.authorized()) return;
        List<String> ids = new ArrayList<>(List.of("all"));
        snapshot.minds().forEach(mind -> ids.add(mind.id().toString()));
        ids.add("unattributed");
        // The order is "all", then the snapshot's minds, then "unattributed", then back around.
        // With two minds the list has 4 items, so stepping from "unattributed" gives (3+1)%4 = 0,
        // which is "all". An id that is not in the list yields indexOf -1, which moves to index 0.
        selectedMind = ids.get((ids.indexOf(selectedMind) + 1) % ids.size());
        updateMindLabel();
    }

    private void updateMindLabel() {
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // A mind shows its name plus the first 8 characters of its id. The raw id string is shown
        // when there is no snapshot or the id is not among its minds.
        Component label = selectedMind.equals("all") ? text("all")
                : selectedMind.equals("unattributed") ? text("unattributed")
                : Component.m_237113_(snapshot == null ? selectedMind : snapshot.minds().stream()
                .filter(mind -> mind.id().toString().equals(selectedMind))
                .map(mind -> mind.name() + " #" + mind.id().toString().substring(0, 8))
                .findFirst().orElse(selectedMind));
        // The label is clipped to a width of 410 so it fits inside the 432-wide button.
        mindSelector.m_93666_(Component.m_237113_(f_96547_.m_92834_(label.getString(), 410)));
    }

    private void request() {
        // The old snapshot and pending id are cleared first, so stale data disappears and any
        // reply still in flight for an earlier request is dropped.
        TokenUsagePayloads.clearClientSnapshot();
        if (f_96541_ == null || f_96541_.m_91403_() == null) {
            notice = text("offline");
            return;
        }
        notice = text("loading");
        // Refresh stays disabled for 40 ticks after each request that is actually sent. No
        // cooldown is set in the offline case.
        refreshTicks = 40;
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
    }

    @Override
    public void m_86600_() {
        if (refreshTicks > 0) refreshTicks--;
        refresh.f_93623_ = refreshTicks == 0;
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        // This works because the handler stores a new Snapshot object for each accepted reply.
        // Clearing to null also counts as a change, but it leaves the current notice in place.
        if (snapshot != observedSnapshot) {
            observedSnapshot = snapshot;
            if (snapshot != null) {
                notice = Component.m_237119_();
                updateMindLabel();
            }
        }
    }

    private void openWeb() {
        try {
            TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
            // Without an authorized snapshot the export still runs, with empty lists. Any failure,
            // including in opening the file, only changes the notice.
            Path path = TokenUsageWebExport.write(f_96541_.f_91069_.toPath(),
                    snapshot != null && snapshot.authorized() ? snapshot.entries() : List.of(),
                    snapshot != null && snapshot.authorized() ? snapshot.minds() : List.of());
            Util.m_137581_().m_137648_(path.toUri());
            notice = text("opened");
        } catch (Exception failure) {
            notice = text("export_failed");
        }
    }

    @Override
    protected void renderForm(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(8, 8, 472, 354, -233171180);
        graphics.m_280509_(8, 8, 472, 11, -6400700);
        graphics.m_280653_(f_96547_, f_96539_, 240, 24, -2043474);
        graphics.m_280653_(f_96547_, text("scope"), 240, 42, -5461627);
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        List<Component> lines = new ArrayList<>();
        if (snapshot == null) lines.add(notice);
        else if (!snapshot.authorized()) lines.add(text("denied"));
        else {
            // "all" keeps every entry. Entries with a null mind id match only "unattributed", and
            // the rest are matched by comparing UUID strings.
            List<TokenUsageLedger.Entry> entries = snapshot.entries().stream()
                    .filter(entry -> selectedMind.equals("all")
                            || (entry.mindId() == null ? selectedMind.equals("unattributed")
                            : entry.mindId().toString().equals(selectedMind)))
                    .toList();
            TokenUsageLedger.Summary summary = TokenUsageLedger.summarize(entries);
            lines.add(text("totals", number(summary.requests()), number(summary.total())));
            lines.add(text("split", number(summary.input()), number(summary.output())));
            // The hit rate is cacheHit/cacheInput as a percentage, for example 300 of 1200 gives
            // 25.0%. A zero denominator shows a dash instead of dividing.
            lines.add(text("cache", summary.cacheInput() == 0 ? "—"
                    : String.format(Locale.ROOT, "%.1f%%", 100D * summary.cacheHit() / summary.cacheInput())));
            lines.add(text("coverage", summary.completeRequests(), summary.requests()));
            AIRequestRoute top = null;
            // Starting below zero lets a route with zero total still become the top route. Because
            // the comparison is a strict greater-than, ties go to the route that comes first in
            // values() order.
            long highest = -1;
            for (AIRequestRoute route : AIRequestRoute.values()) {
                List<TokenUsageLedger.Entry> routeEntries = entries.stream().filter(entry -> entry.route() == route).toList();
                if (routeEntries.isEmpty()) continue;
                TokenUsageLedger.Summary sum = TokenUsageLedger.summarize(routeEntries);
                lines.add(text("route", Component.m_237115_("spore_ai.tokens.route." + route.name()),
                        sum.requests(), number(sum.total())));
                if (sum.total() > highest) {
                    top = route;
                    highest = sum.total();
                }
            }
            if (top != null) lines.add(text("largest", Component.m_237115_("spore_ai.tokens.route." + top.name())));
            if (summary.completeRequests() < summary.requests()) lines.add(text("missing"));
            // The advice appears when the hit rate is below half, as in the 300/1200 = 0.25 case.
            if (summary.cacheInput() > 0 && (double) summary.cacheHit() / summary.cacheInput() < 0.5) {
                lines.add(text("cache_advice"));
            }
            if (summary.requests() == 0) lines.add(text("empty"));
        }
        // The limits line is added in every state, including offline and denied.
        lines.add(text("limits"));
        int y = 90;
        graphics.m_280588_(22, 86, 458, 290);
        for (Component line : lines) {
            // Each line wraps at width 422, and every wrapped row moves down 12 from a start of
            // 90. Three lines where the second wraps once are drawn at 90, 102, 114 and 126.
            for (FormattedCharSequence wrapped : f_96547_.m_92923_(line, 422)) {
                graphics.m_280649_(f_96547_, wrapped, 28, y, -1910332, false);
                y += 12;
            }
        }
        graphics.m_280618_();
        if (snapshot != null) graphics.m_280614_(f_96547_, notice, 24, 296, -4736879, false);
        renderFormWidgets(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Locale.ROOT fixes the grouping separator, so 1234567 becomes 1,234,567 whatever the client
     * locale.
     */
    private static String number(long value) {
        return String.format(Locale.ROOT, "%,d", value);
    }

    /**
     * All keys live under spore_ai.tokens., and args fill the translation placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.m_237110_("spore_ai.tokens." + key, args);
    }

    @Override
    public void m_7379_() {
        // Clearing pendingRequest here means a reply that arrives after leaving is not stored.
        TokenUsagePayloads.clearClientSnapshot();
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
