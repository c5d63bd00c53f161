/*
 * Registers the conflict command tree and implements its handlers, which read and change the
 * relation records between two minds kept in MultiMindWorldData. Each handler first resolves its
 * mind queries through MindCommandResolver, or through the sender's active mind for status, and
 * loads the world data from the server. It then either prints relation state or changes it. Every
 * handler that changes relations also clears the MindRelationContextCache entries for the minds
 * involved, and the resets clear the attention tracker and chat listener state as well. A static
 * set of player UUIDs controls who receives the runtime messages that sendDebug delivers.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** conflict 命令：查看、调整与重置心智之间的关系。 */
public final class MindConflictCommands {
    /**
     * Concurrent set of player UUIDs that opted in through "conflict debug on". setDebug writes
     * it, isDebugEnabled and sendDebug read it, and clearRuntimeDebug empties it. It lives only in
     * memory, so it is not saved with the world data.
     */
    private static final Set<UUID> DEBUG_ADMINS = ConcurrentHashMap.newKeySet();

    private MindConflictCommands() { }

    /**
     * Every subcommand except status sits behind the same requires predicate. Mind arguments use
     * StringArgumentType.string(), so a quoted name containing spaces is accepted. eventType uses
     * word(), which takes a single unquoted token.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        var root = Commands.m_82127_("conflict");

        // With no argument, status passes a null query, which makes status() use the sender's
        // active mind instead of resolving a name.
        root.then(Commands.m_82127_("status")
                .executes(context -> status(context.getSource(), null))
                .then(Commands.m_82129_("mind", StringArgumentType.string())
                        .executes(context -> status(context.getSource(), StringArgumentType.getString(context, "mind")))));

        // inspect and history take two minds in order. The first one becomes side A in directional
        // output such as A→B attitude.
        root.then(Commands.m_82127_("inspect").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> inspect(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        root.then(Commands.m_82127_("history").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> history(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        // Brigadier enforces the ranges before setValue runs: tension, territory and jealousy
        // accept 0 to 100, and attitude accepts -100 to 100. For example, "set X Y attitude -150"
        // is rejected by the parser and never reaches setValue.
        root.then(Commands.m_82127_("set").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .then(Commands.m_82127_("tension")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 100))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.TENSION,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("territory")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 100))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.TERRITORY,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("attitude")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(-100, 100))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.ATTITUDE,
                                                        DoubleArgumentType.getDouble(context, "value")))))
                                .then(Commands.m_82127_("jealousy")
                                        .then(Commands.m_82129_("value", DoubleArgumentType.doubleArg(0, 100))
                                                .executes(context -> setValue(context.getSource(),
                                                        StringArgumentType.getString(context, "mindA"),
                                                        StringArgumentType.getString(context, "mindB"),
                                                        RelationField.JEALOUSY,
                                                        DoubleArgumentType.getDouble(context, "value"))))))));

        // The event type is matched case-insensitively later by parseEventType, so "unit_attack"
        // and "UNIT_ATTACK" both work.
        root.then(Commands.m_82127_("event").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .then(Commands.m_82129_("eventType", StringArgumentType.word())
                                        .executes(context -> applyEvent(context.getSource(),
                                                StringArgumentType.getString(context, "mindA"),
                                                StringArgumentType.getString(context, "mindB"),
                                                StringArgumentType.getString(context, "eventType")))))));

        // war and truce share adminStateOverride and differ only in the target state they pass.
        root.then(Commands.m_82127_("war").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.CONFLICT)))));

        root.then(Commands.m_82127_("truce").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.TRUCE)))));

        // reset accepts either the literal "all", which wipes every relation, or two mind queries
        // that name one pair.
        root.then(Commands.m_82127_("reset").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("all").executes(context -> resetAll(context.getSource())))
                .then(Commands.m_82129_("mindA", StringArgumentType.string())
                        .then(Commands.m_82129_("mindB", StringArgumentType.string())
                                .executes(context -> resetPair(context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"))))));

        // debug on/off only changes the in-memory DEBUG_ADMINS set for the executing player.
        root.then(Commands.m_82127_("debug").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("on").executes(context -> setDebug(context.getSource(), true)))
                .then(Commands.m_82127_("off").executes(context -> setDebug(context.getSource(), false))));

        return root;
    }

    /**
     * Returns 0 only when no mind could be determined, and the lookup helpers have already
     * reported why. A mind with no relations still gets a neutral line and returns 1.
     */
    private static int status(CommandSourceStack source, String mindQuery) {
        UUID mind = mindQuery == null ? activeMind(source) : resolveMind(source, mindQuery);
        if (mind == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        // Picks a single relation to report even when the mind has several, using the ordering in
        // selectStatusRelation.
        MindRelationRecord relation = selectStatusRelation(data, mind);
        String mindName = displayMind(source.m_81377_(), mind);
        if (relation == null) {
            source.m_288197_(() -> Component.m_237113_("§d[心智关系] " + mindName
                    + "：§7中立；暂无已记录的主要矛盾。"), false);
            return 1;
        }
        UUID other = otherMind(relation, mind);
        String otherName = displayMind(source.m_81377_(), other);
        String state = stateName(relation.state());
        // The archived marker reflects only the queried mind, not the other side of the relation.
        String archivedMark = data.isArchived(mind) ? " §8[已归档历史]" : "";
        source.m_288197_(() -> Component.m_237113_("§d[心智关系] " + mindName + " ↔ " + otherName
                + "：§f" + state + archivedMark), false);
        List<String> reasons = statusReasons(relation, mind, other, otherName);
        // statusReasons already caps its list at three. The Math.min bound keeps this loop safe if
        // that cap changes.
        for (int i = 0; i < Math.min(3, reasons.size()); i++) {
            String line = "§7  " + (i + 1) + ". " + reasons.get(i);
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Prints the raw numbers for one ordered pair. A missing record is reported as equivalent to
     * neutral with zero pressure and still counts as success, returning 1.
     */
    private static int inspect(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        MindRelationRecord relation = data.getRelation(pair.first(), pair.second());
        if (relation == null) {
            source.m_288197_(() -> Component.m_237113_("§d[心智关系/Inspect] 未保存该 Pair；等价于 NEUTRAL / 0 压力。"), false);
            return 1;
        }
        String a = displayMind(source.m_81377_(), pair.first());
        String b = displayMind(source.m_81377_(), pair.second());
        long now = source.m_81372_().m_46467_();
        // Remaining time is clamped at zero so that expired deadlines do not show negative values.
        // For example, warQualifiedUntil=1000 and now=400 gives 600, shown as "30.0s", while
        // now=1200 gives 0, shown as "0s".
        long warRemaining = Math.max(0, relation.warQualifiedUntil() - now);
        long truceRemaining = Math.max(0, relation.truceUntil() - now);

        source.m_288197_(() -> Component.m_237113_("§d[心智关系/Inspect] " + a + " ↔ " + b
                + " state=" + relation.state().name()
                + ", tension=" + format(relation.tension())
                + ", territory=" + format(relation.territorialPressure())), false);
        // Attitude and jealousy are directional: the A→B line passes (first, second) and the B→A
        // line swaps them, so the argument order of the command decides which line is which.
        source.m_288197_(() -> Component.m_237113_("§7A→B attitude=" + format(relation.attitudeToward(pair.first(), pair.second()))
                + ", jealousy=" + format(relation.jealousyToward(pair.first(), pair.second()))), false);
        source.m_288197_(() -> Component.m_237113_("§7B→A attitude=" + format(relation.attitudeToward(pair.second(), pair.first()))
                + ", jealousy=" + format(relation.jealousyToward(pair.second(), pair.first()))), false);
        source.m_288197_(() -> Component.m_237113_("§7warQualification=" + ticksText(warRemaining)
                + ", truceRemaining=" + ticksText(truceRemaining)), false);
        // latestEvent picks by the highest gameTime and returns null when the record has no major
        // events, in which case the line is skipped.
        MajorRelationEvent latest = latestEvent(relation);
        if (latest != null) {
            source.m_288197_(() -> Component.m_237113_("§7latest=" + latest.reason() + " @" + latest.gameTime()), false);
        }
        return 1;
    }

    /**
     * Lists up to five major events, newest first. A missing record and an empty event list
     * produce the same reply.
     */
    private static int history(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MindRelationRecord relation = MultiMindWorldData.get(source.m_81377_().m_129783_()).getRelation(pair.first(), pair.second());
        if (relation == null || relation.majorEvents().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("§8[心智关系/History] 没有重大关系历史。"), false);
            return 1;
        }
        // Sorts a copy so that the record's own event list keeps its order.
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        source.m_288197_(() -> Component.m_237113_("§d[心智关系/History] 最近重大事件（最多 5 条）："), false);
        for (MajorRelationEvent event : events.stream().limit(5).toList()) {
            // An event may lack a source or target mind; those sides print as "?" instead of a
            // display name.
            String sourceName = event.sourceMindId() == null ? "?" : displayMind(source.m_81377_(), event.sourceMindId());
            String target = event.targetMindId() == null ? "?" : displayMind(source.m_81377_(), event.targetMindId());
            String line = "§7- " + event.reason() + " | " + sourceName + " → " + target
                    + " | tick=" + event.gameTime();
            source.m_288197_(() -> Component.m_237113_(line), false);
        }
        return 1;
    }

    /**
     * Applies one field to the ordered pair in this order: resolve, refuse archived minds, fetch
     * or create the record, write, call the data object's update method, then drop the cached
     * context. The final reply passes true where the read-only handlers pass false.
     */
    private static int setValue(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                RelationField field, double value) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        if (!writableDynamicPair(source, data, pair)) return 0;
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        // If the record cannot be fetched or created, the command fails with 0 and sends no
        // message.
        if (relation == null) return 0;
        switch (field) {
            case TENSION -> relation.setTension(value);
            case TERRITORY -> relation.setTerritorialPressure(value);
            // Only the A→B direction is written; the B→A attitude and jealousy stay as they were.
            case ATTITUDE -> relation.setAttitudeToward(pair.first(), pair.second(), value);
            case JEALOUSY -> relation.setJealousyToward(pair.first(), pair.second(), value);
        }
        data.m_77762_();
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237113_("§a[心智关系] 已设置 " + field.name().toLowerCase(Locale.ROOT)
                + "=" + format(value) + "（attitude/jealousy 方向为 A→B）。"), true);
        return 1;
    }

    /**
     * The checks run in a fixed order: pair resolution, archive guard, event type parsing, then
     * the tuning switch. An archived pair is therefore reported as archived even when the event
     * name is also invalid.
     */
    private static int applyEvent(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                  String eventName) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        if (!writableDynamicPair(source, data, pair)) return 0;
        MindRelationEvent.Type type = parseEventType(eventName);
        // MUTUAL_CEASEFIRE is a valid enum constant but is rejected here, which is why the error
        // message lists every other type.
        if (type == null || type == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            source.m_81352_(Component.m_237113_("§c[心智关系] eventType 必须是 intrusion / unit_attack / "
                    + "unit_kill / mind_girl_attack / core_attack / core_destroyed / player_sided / break_truce。"));
            return 0;
        }
        // Tuning is read from config on each call. When the system is disabled, the command
        // returns 0 before anything is written or any cache is cleared.
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            source.m_81352_(Component.m_237113_("§e[心智关系] 主冲突系统当前关闭，事件没有写入关系状态。"));
            return 0;
        }
        long now = source.m_81372_().m_46467_();
        // A is passed as the event source and B as the target, with the fourth constructor
        // argument set to null and the current level time as the timestamp.
        data.applyRelationEvent(new MindRelationEvent(type, pair.first(), pair.second(), null, now), tuning);
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237113_("§a[心智关系] 已将 " + type.name()
                + " 送入关系引擎（A 为事件源，B 为事件目标）。"), true);
        return 1;
    }

    /**
     * Unlike setValue and applyEvent, this skips writableDynamicPair, so archived pairs can be
     * forced into war or truce, as the archive error message itself points out.
     */
    private static int adminStateOverride(CommandSourceStack source, String mindAQuery, String mindBQuery,
                                          MindRelationState targetState) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        if (relation == null) return 0;
        long now = source.m_81372_().m_46467_();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (targetState == MindRelationState.CONFLICT) {
            relation.setState(MindRelationState.CONFLICT);
            // Tension is raised to at least the war threshold and never lowered. For example,
            // tension 20 with threshold 60 becomes 60, while tension 80 stays at 80.
            relation.setTension(Math.max(relation.tension(), tuning.warThreshold()));
            relation.setLastHostileTick(now);
            // The war qualification lasts 1800 ticks from now, which inspect's ticksText shows as
            // "90.0s". Any pending truce deadline is cleared.
            relation.setWarQualifiedUntil(now + 30L * 60L);
            relation.setTruceUntil(0);
        } else {
            // The truce branch leaves tension untouched. It clears the war qualification and sets
            // the truce deadline to now plus the configured minimum truce length.
            relation.setState(MindRelationState.TRUCE);
            relation.setWarQualifiedUntil(0);
            relation.setTruceUntil(now + tuning.truceMinimumTicks());
        }
        relation.setLastStateChangeTick(now);
        // The actor is the executing player's UUID, or null when the command comes from a
        // non-player source such as the console.
        UUID actor = source.m_81373_() instanceof ServerPlayer player ? player.m_20148_() : null;
        // The override is recorded as an ADMIN_OVERRIDE major event, which status later renders as
        // an admin adjustment.
        relation.addMajorEvent(new MajorRelationEvent("ADMIN_OVERRIDE",
                pair.first(), pair.second(), actor, now));
        data.m_77762_();
        invalidateContext(pair);
        source.m_288197_(() -> Component.m_237113_("§a[心智关系] 管理员已将该 Pair 强制设为 "
                + targetState.name() + "。"), true);
        // Also sends a note naming the new state and both short IDs to every player with debug
        // enabled.
        sendDebug(source.m_81377_(), Component.m_237113_("[关系调试] ADMIN_OVERRIDE -> " + targetState.name()
                + " #" + MindIdentityManager.shortId(pair.first()) + "/#" + MindIdentityManager.shortId(pair.second())));
        return 1;
    }

    /**
     * Removes the stored record for the pair, then clears the per-mind runtime state for both
     * minds. Because those caches are cleared per mind, cached data for each mind's relations with
     * other minds is dropped too.
     */
    private static int resetPair(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) return 0;
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        data.clearRelation(pair.first(), pair.second());
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
        MindAttentionTracker.global().clearMind(pair.first());
        MindAttentionTracker.global().clearMind(pair.second());
        MindRelationChatListener.clearMind(source.m_81377_(), pair.first());
        MindRelationChatListener.clearMind(source.m_81377_(), pair.second());
        source.m_288197_(() -> Component.m_237113_("§a[心智关系] 已清除该 Pair 的持久关系与相关运行时缓存。"), true);
        return 1;
    }

    /**
     * Beyond relations, this also clears war progress in MindAchievementWorldData and the pending
     * declarations held by WarCommandServerChatBridge, then clears every runtime cache in full.
     */
    private static int resetAll(CommandSourceStack source) {
        MultiMindWorldData data = MultiMindWorldData.get(source.m_81377_().m_129783_());
        data.clearAllRelations();
        MindAchievementWorldData.get(source.m_81377_().m_129783_()).clearWarProgress();
        WarCommandServerChatBridge.clearPendingDeclarations();
        MindRelationContextCache.clearAll();
        MindAttentionTracker.global().clearAll();
        MindRelationChatListener.clearServer(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("§a[心智关系] 已清除全部关系记录与运行时关系缓存。"), true);
        return 1;
    }

    /**
     * Only a ServerPlayer source can toggle debug, because the set is keyed by player UUID. Any
     * other source gets an error and 0.
     */
    private static int setDebug(CommandSourceStack source, boolean enabled) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            if (enabled) DEBUG_ADMINS.add(player.m_20148_());
            else DEBUG_ADMINS.remove(player.m_20148_());
            source.m_288197_(() -> Component.m_237113_(enabled
                    ? "§a[心智关系] 运行时关系调试提示已开启。"
                    : "§7[心智关系] 运行时关系调试提示已关闭。"), false);
            return 1;
        }
        source.m_81352_(Component.m_237113_("§c[心智关系] debug on/off 需要由游戏内管理员执行。"));
        return 0;
    }

    /**
     * A null id always yields false, so callers without a player can pass null safely.
     */
    public static boolean isDebugEnabled(UUID playerId) {
        return playerId != null && DEBUG_ADMINS.contains(playerId);
    }

    /**
     * Returns early when nobody has opted in, to avoid walking the player list. Otherwise it sends
     * the message to each ServerPlayer from the server's player list whose UUID is in
     * DEBUG_ADMINS.
     */
    public static void sendDebug(MinecraftServer server, Component message) {
        if (server == null || message == null || DEBUG_ADMINS.isEmpty()) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (DEBUG_ADMINS.contains(player.m_20148_())) player.m_5661_(message, true);
        }
    }

    /**
     * Empties the opt-in set; sendDebug is a no-op afterwards until someone enables debug again.
     */
    public static void clearRuntimeDebug() { DEBUG_ADMINS.clear(); }

    /**
     * For a player, returns that player's active mind and reports an error when there is none. For
     * any other source it always reports an error and returns null, since there is no player to
     * ask.
     */
    private static UUID activeMind(CommandSourceStack source) {
        if (source.m_81373_() instanceof ServerPlayer player) {
            UUID active = MindIdentityManager.resolveActiveMind(player);
            if (active == null) {
                source.m_81352_(Component.m_237113_("§c[心智关系] 当前没有已连接的心智。"));
            }
            return active;
        }
        source.m_81352_(Component.m_237113_("§c[心智关系] 控制台使用 status 时请显式指定心智。"));
        return null;
    }

    /**
     * Returns the mind id on success. Otherwise it reports an ambiguity or a not-found error and
     * returns null, so callers only need a null check.
     */
    private static UUID resolveMind(CommandSourceStack source, String query) {
        MindCommandResolver.Resolution resolution =
                MindCommandResolver.resolve(source.m_81377_(), query);
        if (resolution.found()) return resolution.mindId();
        if (resolution.status() == MindCommandResolver.Status.AMBIGUOUS) {
            // Shows at most six candidates joined by ", ". For example, three matches give "A（#x）,
            // B（#y）, C（#z）", and an empty candidate list gives "".
            String candidates = resolution.candidates().stream()
                    .limit(6)
                    .map(id -> displayMind(source.m_81377_(), id))
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            source.m_81352_(Component.m_237113_("§e[心智关系] “" + query
                    + "”存在歧义，请改用完整 UUID 或明确短 ID：" + candidates));
        } else {
            source.m_81352_(Component.m_237113_("§c[心智关系] 找不到心智“" + query
                    + "”。可使用完整 UUID、#短ID 或精确名称。"));
        }
        return null;
    }

    /**
     * The first query is resolved before the second, so when both fail only the first error is
     * shown. The pair keeps the argument order rather than normalising it, which keeps the A→B
     * direction meaningful.
     */
    private static Pair resolvePair(CommandSourceStack source, String firstQuery, String secondQuery) {
        UUID first = resolveMind(source, firstQuery);
        if (first == null) return null;
        UUID second = resolveMind(source, secondQuery);
        if (second == null) return null;
        // A pair made of one mind with itself is rejected before any record is touched.
        if (first.equals(second)) {
            source.m_81352_(Component.m_237113_("§c[心智关系] 关系 Pair 必须由两个不同 MindId 组成。"));
            return null;
        }
        return new Pair(first, second);
    }

    /**
     * Allows writes only when neither mind is archived. Otherwise it reports that archived history
     * is read-only and returns false.
     */
    private static boolean writableDynamicPair(CommandSourceStack source, MultiMindWorldData data, Pair pair) {
        if (!data.isArchived(pair.first()) && !data.isArchived(pair.second())) return true;
        source.m_81352_(Component.m_237113_("§e[心智关系] ARCHIVED 心智的历史关系只读；只能使用显式 war/truce/reset 管理覆盖或 purge。"));
        return false;
    }

    /** 按状态严重程度、最近状态变化时间和对方 ID 选出最主要的一条关系。 */
    private static MindRelationRecord selectStatusRelation(MultiMindWorldData data, UUID mind) {
        // For example, a CONFLICT relation wins over a more recently changed TRUCE because
        // severity is compared first. Among equally severe relations the newest state change wins,
        // and remaining ties go to the smallest UUID string of the other mind, with a null other
        // treated as "".
        return data.getRelationsFor(mind).stream()
                .sorted(Comparator.comparingInt((MindRelationRecord relation) -> stateSeverity(relation.state()))
                        .reversed()
                        .thenComparing(Comparator.comparingLong(MindRelationRecord::lastStateChangeTick).reversed())
                        .thenComparing(relation -> {
                            UUID other = otherMind(relation, mind);
                            return other == null ? "" : other.toString();
                        }))
                .findFirst().orElse(null);
    }

    /**
     * Builds up to three readable reasons: event-based ones come first, newest first, and then
     * threshold-based fallbacks. The LinkedHashSet drops repeated strings, so two recent
     * UNIT_ATTACK events by the same side add only one line.
     */
    private static List<String> statusReasons(MindRelationRecord relation, UUID subject,
                                             UUID opponent, String opponentName) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        for (MajorRelationEvent event : events) {
            // Stops converting events once three reasons exist, so older events are not processed.
            if (reasons.size() >= 3) break;
            String reason = humanEventReason(event, subject, opponent, opponentName);
            if (reason != null && !reason.isBlank()) reasons.add(reason);
        }
        // Each fallback is added only while fewer than three reasons exist. For example, one event
        // reason plus jealousy 40 and tension 50 fills the list, and territory pressure is never
        // checked. Jealousy and attitude are read in the subject→opponent direction.
        if (reasons.size() < 3 && relation.jealousyToward(subject, opponent) >= 35.0) {
            reasons.add("玩家关注分配正在引发争宠");
        }
        if (reasons.size() < 3 && relation.territorialPressure() >= 35.0) {
            reasons.add("双方领地压力持续存在");
        }
        if (reasons.size() < 3 && relation.tension() >= 30.0) {
            reasons.add("近期摩擦使双方持续处于紧张状态");
        }
        if (reasons.size() < 3 && relation.attitudeToward(subject, opponent) <= -20.0) {
            reasons.add("你与对方的长期关系已经明显恶化");
        }
        // The truce line is used only when nothing else applied, so a truce with high tension
        // shows the tension reason instead.
        if (reasons.isEmpty() && relation.state() == MindRelationState.TRUCE) {
            reasons.add("双方当前处于停战阶段");
        }
        return reasons.stream().limit(3).toList();
    }

    /**
     * Matches the reason after trimming and uppercasing. Directional wording depends on which mind
     * is the source: INTRUSION tests whether the opponent is the source, while the others test the
     * subject. An event whose source is neither mind, or is null, falls into the opponent-did-it
     * wording for most reasons. Unknown reasons return null and the caller drops them.
     */
    private static String humanEventReason(MajorRelationEvent event, UUID subject,
                                           UUID opponent, String opponentName) {
        if (event == null || event.reason() == null) return null;
        boolean subjectSource = subject.equals(event.sourceMindId());
        boolean opponentSource = opponent.equals(event.sourceMindId());
        return switch (event.reason().trim().toUpperCase(Locale.ROOT)) {
            case "INTRUSION" -> opponentSource
                    ? opponentName + " 最近进入了你的活动范围"
                    : "你最近进入了对方活动范围";
            case "UNIT_ATTACK" -> subjectSource
                    ? "你最近攻击了对方子体"
                    : opponentName + " 最近攻击了你的子体";
            case "UNIT_KILL" -> subjectSource
                    ? "你最近杀死了对方单位"
                    : opponentName + " 最近杀死了你的单位";
            case "MIND_GIRL_ATTACK" -> subjectSource
                    ? "你最近袭击了对方心智本体"
                    : opponentName + " 最近袭击了你的心智本体";
            case "CORE_ATTACK" -> subjectSource
                    ? "你最近攻击了对方核心"
                    : opponentName + " 最近攻击了你的核心";
            case "CORE_DESTROYED" -> subjectSource
                    ? "你最近摧毁了对方核心"
                    : opponentName + " 最近摧毁了你的核心";
            case "PLAYER_SIDED" -> "玩家最近在双方矛盾中明确站队";
            case "BREAK_TRUCE" -> subjectSource
                    ? "你最近打破了停战"
                    : opponentName + " 最近打破了停战";
            case "MUTUAL_CEASEFIRE" -> "双方最近共同同意停手";
            case "NEGOTIATED_TRUCE" -> "双方最近通过协商停战";
            case "STALEMATE_TRUCE" -> "双方最近因战线僵持而停战";
            case "EXHAUSTION_SURRENDER" -> "双方最近因一方耗尽战力而停战";
            case "TERRITORIAL_SURRENDER" -> "双方最近因领地失守而停战";
            case "ADMIN_OVERRIDE" -> "这段关系最近被管理员明确调整";
            case "LEGACY_CONFLICT_MIGRATION" -> "旧世界的冲突历史仍在影响双方";
            default -> null;
        };
    }

    /**
     * Maps a name to the enum by trimming and uppercasing it, so " core_attack " becomes
     * CORE_ATTACK. A blank or unknown name yields null instead of an exception.
     */
    private static MindRelationEvent.Type parseEventType(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return MindRelationEvent.Type.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Uses the highest gameTime; returns null when the record has no major events.
     */
    private static MajorRelationEvent latestEvent(MindRelationRecord relation) {
        return relation.majorEvents().stream()
                .max(Comparator.comparingLong(MajorRelationEvent::gameTime))
                .orElse(null);
    }

    /**
     * Returns null when the subject is in neither slot, which makes the status tie-break treat it
     * as "" and makes displayMind receive null.
     */
    private static UUID otherMind(MindRelationRecord relation, UUID subject) {
        if (relation == null || subject == null) return null;
        if (subject.equals(relation.firstMindId())) return relation.secondMindId();
        if (subject.equals(relation.secondMindId())) return relation.firstMindId();
        return null;
    }

    /**
     * Clears only the relation context cache for both minds; the attention tracker and chat
     * listener state are left alone, unlike resetPair.
     */
    private static void invalidateContext(Pair pair) {
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
    }

    /**
     * Produces "Name（#short）" so that minds sharing a display name can still be told apart.
     */
    private static String displayMind(MinecraftServer server, UUID mind) {
        String name = MindIdentityManager.getDisplayName(server, mind);
        return name + "（#" + MindIdentityManager.shortId(mind) + "）";
    }

    /**
     * Gives the player-facing label for each of the five states used by status.
     */
    private static String stateName(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌对";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    /**
     * Ranks states for selectStatusRelation, highest first. TRUCE ranks above UNEASY, so an active
     * truce is shown in preference to mild wariness.
     */
    static int stateSeverity(MindRelationState state) {
        return switch (state) {
            case CONFLICT -> 5;
            case HOSTILE -> 4;
            case TRUCE -> 3;
            case UNEASY -> 2;
            case NEUTRAL -> 1;
        };
    }

    /**
     * Whole numbers print without decimals, so 50.0 becomes "50", and other values keep one
     * decimal, so 12.36 becomes "12.4". Locale.ROOT keeps the separator a dot regardless of server
     * locale.
     */
    private static String format(double value) {
        if (Math.rint(value) == value) return Long.toString(Math.round(value));
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Divides ticks by 20 to get the seconds shown. For example, 1800 becomes "90.0s", and zero or
     * negative values become "0s".
     */
    private static String ticksText(long ticks) {
        if (ticks <= 0) return "0s";
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0D);
    }

    /**
     * Selects which setter setValue calls. Its lowercased name is echoed in the confirmation
     * message, for example "tension=50".
     */
    private enum RelationField { TENSION, TERRITORY, ATTITUDE, JEALOUSY }
    /**
     * An ordered pair of two distinct minds as resolvePair returns it: first is the command's A
     * and second is B.
     */
    private record Pair(UUID first, UUID second) { }
}
