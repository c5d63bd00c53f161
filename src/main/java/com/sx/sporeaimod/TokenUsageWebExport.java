/*
 * Builds the whole page in one StringBuilder, then writes it in a single step. Mind labels become
 * an id-to-name map that both the select options and the row labels read. The ledger's summaries
 * drive the totals line and one row per route. Each request row carries a data-mind attribute, and
 * the inline script compares it with the select's value, so the option values and the attributes
 * must use the same strings.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Writes the token usage the client received as one self-contained HTML page,
 * &lt;game dir&gt;/spore_ai/token_usage.html: totals, a per-route table and every request, with a
 * mind filter. Empty lists still give a page. Mind names are escaped.
 */
public final class TokenUsageWebExport {
    /**
     * Entry times are epoch milliseconds shown in the JVM's default zone, so one ledger can render
     * different clock times on machines in different zones.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private TokenUsageWebExport() {
    }

    public static Path write(Path gameDirectory, List<TokenUsageLedger.Entry> entries,
                             List<TokenUsagePayloads.MindLabel> minds) throws IOException {
        // Null lists count as empty, and a later label with the same id replaces an earlier one; a
        // null name ends up as an empty label through escape.
        List<TokenUsageLedger.Entry> rows = entries == null ? List.of() : entries;
        Map<UUID, String> names = new HashMap<>();
        if (minds != null) {
            for (TokenUsagePayloads.MindLabel mind : minds) {
                if (mind != null && mind.id() != null) names.put(mind.id(), mind.name());
            }
        }
        TokenUsageLedger.Summary total = TokenUsageLedger.summarize(rows);

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html lang=\"zh-CN\"><head><meta charset=\"UTF-8\">")
                .append("<title>心智 AI Token 用量</title><style>")
                .append("body{font-family:sans-serif;background:#141712;color:#e7d8b8;margin:24px}")
                .append("table{border-collapse:collapse;margin:12px 0}td,th{border:1px solid #4c542e;padding:4px 8px;text-align:right}")
                .append("th{background:#25211a}td.l,th.l{text-align:left}select{margin:8px 0}")
                .append("</style></head><body>\n<h1>心智 AI Token 用量</h1>\n");
        html.append("<p>请求 ").append(total.requests()).append(" 次，共 ").append(total.total())
                .append(" tokens（输入 ").append(total.input()).append("，输出 ").append(total.output())
                .append("）；缓存命中率 ").append(cacheRate(total)).append("；用量完整的请求 ")
                .append(total.completeRequests()).append("/").append(total.requests()).append("。</p>\n");

        html.append("<h2>按请求类型</h2>\n<table><tr><th class=\"l\">类型</th><th>请求</th><th>输入</th><th>输出</th>")
                .append("<th>合计</th><th>缓存命中率</th></tr>\n");
        // Route rows follow the enum's declaration order and skip routes with no entries; an entry
        // whose route is null counts in the totals but appears in no route row.
        for (AIRequestRoute route : AIRequestRoute.values()) {
            List<TokenUsageLedger.Entry> ofRoute = rows.stream().filter(entry -> entry.route() == route).toList();
            if (ofRoute.isEmpty()) continue;
            TokenUsageLedger.Summary summary = TokenUsageLedger.summarize(ofRoute);
            html.append("<tr><td class=\"l\">").append(route.name()).append("</td><td>").append(summary.requests())
                    .append("</td><td>").append(summary.input()).append("</td><td>").append(summary.output())
                    .append("</td><td>").append(summary.total()).append("</td><td>").append(cacheRate(summary))
                    .append("</td></tr>\n");
        }
        html.append("</table>\n");

        html.append("<h2>请求明细</h2>\n<label>心智：<select id=\"mind\" onchange=\"filter()\">")
                .append("<option value=\"all\">全部</option>");
        // Options are sorted by UUID order. Each value is the full UUID, matching the rows'
        // data-mind, and each label is the escaped name plus the id's first 8 characters.
        names.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> html
                .append("<option value=\"").append(entry.getKey()).append("\">").append(escape(entry.getValue()))
                .append(" #").append(entry.getKey().toString(), 0, 8).append("</option>"));
        html.append("<option value=\"unattributed\">未归属</option></select></label>\n");
        html.append("<table id=\"entries\"><tr><th class=\"l\">时间</th><th class=\"l\">类型</th><th class=\"l\">心智</th>")
                .append("<th>输入</th><th>输出</th><th>缓存命中</th><th>缓存未命中</th></tr>\n");
        for (TokenUsageLedger.Entry entry : rows) {
            // The fixed "unattributed" key must match the last option's value for the filter to
            // find these rows. A mind with no label shows the first 8 characters of its id instead
            // of a name.
            String mind = entry.mindId() == null ? "unattributed" : entry.mindId().toString();
            String label = entry.mindId() == null ? "未归属"
                    : escape(names.getOrDefault(entry.mindId(), entry.mindId().toString().substring(0, 8)));
            html.append("<tr data-mind=\"").append(mind).append("\"><td class=\"l\">")
                    .append(TIME.format(Instant.ofEpochMilli(entry.time()))).append("</td><td class=\"l\">")
                    .append(entry.route() == null ? "-" : entry.route().name()).append("</td><td class=\"l\">")
                    .append(label).append("</td><td>").append(count(entry.input())).append("</td><td>")
                    .append(count(entry.output())).append("</td><td>").append(count(entry.hit())).append("</td><td>")
                    .append(count(entry.miss())).append("</td></tr>\n");
        }
        // Only rows that carry data-mind are toggled, so the header row stays visible under every
        // choice.
        html.append("</table>\n<script>function filter(){var m=document.getElementById('mind').value;")
                .append("document.querySelectorAll('#entries tr[data-mind]').forEach(function(r){")
                .append("r.style.display=(m==='all'||r.dataset.mind===m)?'':'none';});}</script>\n</body></html>\n");

        // createDirectories does nothing if the folder already exists, and writeString replaces
        // any earlier page.
        Path directory = gameDirectory.resolve("spore_ai");
        Files.createDirectories(directory);
        Path page = directory.resolve("token_usage.html");
        Files.writeString(page, html.toString(), StandardCharsets.UTF_8);
        return page;
    }

    /**
     * Gives hits as a percentage of cached input with one decimal, using the root locale so the
     * decimal mark is a dot; 300 hits of 400 gives "75.0%". A zero denominator shows a dash
     * instead of dividing.
     */
    private static String cacheRate(TokenUsageLedger.Summary summary) {
        return summary.cacheInput() == 0 ? "—"
                : String.format(Locale.ROOT, "%.1f%%", 100D * summary.cacheHit() / summary.cacheInput());
    }

    /**
     * A negative count is shown as a dash instead of a number.
     */
    private static String count(long value) {
        return value < 0 ? "—" : Long.toString(value);
    }

    /**
     * Replaces the five HTML special characters, so a name cannot end the option text or break out
     * of a quoted attribute; null gives an empty string.
     */
    private static String escape(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
