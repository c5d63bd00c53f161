/*
 * Watches ordinary server chat and turns it into mind-relation bookkeeping, without changing the
 * message itself. Each message is routed once by PromptRouter, and that one decision drives three
 * things in order. First it records which mind the player is paying attention to. Next, for
 * non-ceasefire chat aimed at an active mind, it passes the text to the provocation bridge. Last,
 * for a ceasefire intent, it picks the opposing mind and registers a stand-down with a
 * MindCeasefireService. There is one such service per server, created lazily and held in a shared
 * map that the clear methods and server start reset.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 中文说明：普通服务端聊天监听器，记录玩家对心智的注意力，把挑衅判断交给语义桥，
 * 并捕获当前 active mind 的“要停手”意图。
 *
 * <p>它不修改聊天消息。真正的权力校验由 MindCeasefireService 处理；这里只负责把
 * 自然语言停手意图翻译成结构化登记请求。
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {
    /**
     * Keyed by server object identity rather than equals, so each running server gets its own
     * service. Entries are added only by serviceFor, dropped by clearServer, and wiped on server
     * start.
     */
    private static final Map<MinecraftServer, MindCeasefireService> CEASEFIRE_SERVICES =
            new IdentityHashMap<>();

    private MindRelationChatListener() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both the services and the bridge are static and outlive a server instance, so they are
        // reset here to keep state from an earlier server out of a new one.
        CEASEFIRE_SERVICES.clear();
        ProtoProvocationSemanticBridge.clearAll();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        if (event == null || event.getPlayer() == null) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.m_284548_().m_7654_();
        if (server == null) {
            return;
        }
        // A null message becomes empty and is dropped by the blank check below.
        String message = event.getMessage() == null ? "" : event.getMessage().getString();
        // Command text is left to its own handler. The check trims and lowercases first, so "
        // !SPORE help" is skipped, but a bare "!spore" with nothing after it is not.
        if (message.isBlank() || message.trim().toLowerCase(Locale.ROOT).startsWith("!spore ")) {
            return;
        }

        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        UUID mentionedMindId = MindIdentityManager.findMentionedMind(server, message);
        // Only the active-mind flag and the message vary here; the other inputs are fixed, so the
        // decision depends on just those two.
        PromptRouteDecision decision = PromptRouter.route(new PromptRouter.RouteInput(
                false,
                activeMindId != null,
                false,
                message,
                List.of()));
        boolean ceasefireIntent = decision.capabilities().contains(AIActionCapability.CEASEFIRE);
        // A ceasefire always concerns the player's own active mind. Otherwise a mentioned mind
        // takes precedence. For example, with active mind A and mention B, plain chat goes to B,
        // but "stop fighting B" goes to A.
        UUID attentionMindId = ceasefireIntent ? activeMindId
                : mentionedMindId != null ? mentionedMindId : activeMindId;
        if (attentionMindId != null) {
            // WISH is used only for action-routed, non-ceasefire messages; everything else counts
            // as CHAT.
            MindAttentionTracker.AttentionKind attentionKind =
                    decision.route() == AIRequestRoute.ACTION && !ceasefireIntent
                            ? MindAttentionTracker.AttentionKind.WISH
                            : MindAttentionTracker.AttentionKind.CHAT;
            MindAttentionTracker.global().record(
                    player.m_20148_(),
                    attentionMindId,
                    attentionKind,
                    player.m_284548_().m_46467_());
        }

        // Ceasefire requests are kept out of the provocation bridge so that asking to stop is not
        // scored as a provocation. The local keyword check travels alongside the text to the
        // bridge.
        if (activeMindId != null && !ceasefireIntent) {
            boolean localProvocation = PromptRouter.isProvocation(message);
            ProtoProvocationSemanticBridge.beginChat(player, activeMindId, message, localProvocation);
        }

        // The stand-down path needs both an active mind and a ceasefire intent; every other
        // message ends here.
        if (activeMindId == null || !ceasefireIntent) {
            return;
        }

        // Picks the opponent first, so the service is never called with an unclear target. Both
        // failure cases tell the player how to be more specific.
        OpponentSelection selection = selectOpponent(server, activeMindId, message, mentionedMindId);
        if (selection.ambiguous()) {
            player.m_213846_(Component.m_237113_(
                            "[心智关系] 你现在牵涉了不止一场冲突。请直接说出对方心智的名字，或用 @名字 / #短ID 指明。")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }
        if (selection.opponent() == null) {
            player.m_213846_(Component.m_237113_("[心智关系] 当前没有能对应到这句话的冲突对象。")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // The service is created on first use for this server. The same world time used for
        // attention is passed as the registration time.
        MindCeasefireService.Result result = serviceFor(server).registerStandDown(
                player.m_20148_(),
                activeMindId,
                selection.opponent(),
                player.m_284548_().m_46467_());
        sendResult(player, server, activeMindId, selection.opponent(), result);
    }

    /**
     * Does not create a service; if none exists yet, there is no ceasefire state to clear for this
     * mind.
     */
    public static void clearMind(MinecraftServer server, UUID mindId) {
        ProtoProvocationSemanticBridge.clearMind(mindId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearMind(mindId);
        }
    }

    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        ProtoProvocationSemanticBridge.clearPlayer(playerId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) {
            service.clearPlayer(playerId);
        }
    }

    /**
     * Removes the service as well as clearing it, so the next chat on this server builds a fresh
     * one.
     */
    public static void clearServer(MinecraftServer server) {
        ProtoProvocationSemanticBridge.clearAll();
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.remove(server);
        if (service != null) {
            service.clearAll();
        }
    }

    private static MindCeasefireService serviceFor(MinecraftServer server) {
        return CEASEFIRE_SERVICES.computeIfAbsent(server, MindRelationChatListener::createService);
    }

    private static MindCeasefireService createService(MinecraftServer server) {
        // Every Authority method reads config and world data at call time, so tuning and relation
        // changes take effect without rebuilding the service.
        return new MindCeasefireService(new MindCeasefireService.Authority() {
            @Override
            public boolean enabled() {
                return MindConflictTuning.fromConfig().enabled();
            }

            @Override
            public UUID activeMindForPlayer(UUID playerId) {
                return HiveWorldData.get(server.m_129783_()).getActiveMind(playerId);
            }

            @Override
            public boolean archived(UUID mindId) {
                return MultiMindWorldData.get(server.m_129783_()).isArchived(mindId);
            }

            @Override
            public MindRelationState relationState(UUID firstMindId, UUID secondMindId) {
                MindRelationRecord relation = MultiMindWorldData.get(server.m_129783_())
                        .getRelation(firstMindId, secondMindId);
                // A pair with no stored relation is reported as NEUTRAL, never null.
                return relation == null ? MindRelationState.NEUTRAL : relation.state();
            }

            @Override
            public boolean applyMutualCeasefire(
                    UUID firstMindId,
                    UUID secondMindId,
                    UUID sourcePlayerId,
                    long worldTime) {
                MindConflictTuning tuning = MindConflictTuning.fromConfig();
                if (!tuning.enabled()) {
                    return false;
                }
                MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
                MindRelationRecord before = data.getRelation(firstMindId, secondMindId);
                // Only a pair currently in CONFLICT can move to a truce; any other state is
                // refused before an event is applied.
                if (before == null || before.state() != MindRelationState.CONFLICT) {
                    return false;
                }
                boolean changed = data.applyRelationEvent(
                        new MindRelationEvent(
                                MindRelationEvent.Type.MUTUAL_CEASEFIRE,
                                firstMindId,
                                secondMindId,
                                sourcePlayerId,
                                worldTime),
                        tuning);
                MindRelationRecord after = data.getRelation(firstMindId, secondMindId);
                // Success requires both that the event changed the data and that the pair is now
                // TRUCE; a change that ends in any other state counts as failure.
                return changed && after != null && after.state() == MindRelationState.TRUCE;
            }
        });
    }

    /**
     * Tries sources in this order: an explicit mention, then a name or "#shortId" found in the
     * text, then the active mind's single open conflict. The result is ambiguous whenever more
     * than one candidate survives.
     */
    private static OpponentSelection selectOpponent(
            MinecraftServer server,
            UUID activeMindId,
            String message,
            UUID mentionedMindId) {
        HiveWorldData hiveData = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multiData = MultiMindWorldData.get(server.m_129783_());
        UUID target = mentionedMindId;
        if (target == null) {
            String lower = message == null ? "" : message.toLowerCase(Locale.ROOT);
            List<UUID> nameMatches = new ArrayList<>();
            for (UUID candidate : hiveData.getKnownMindIds()) {
                if (candidate == null || candidate.equals(activeMindId)) {
                    continue;
                }
                String name = hiveData.getMindName(candidate);
                // The && binds before ||, so a blank name skips only the name test while the
                // "#shortId" test still runs. With name "Ash" and message "ash, stop", the
                // candidate matches.
                if (!name.isBlank() && lower.contains(name.toLowerCase(Locale.ROOT))
                        || lower.contains("#" + MindIdentityManager.shortId(candidate).toLowerCase(Locale.ROOT))) {
                    nameMatches.add(candidate);
                }
            }
            // Two different minds named in one sentence cannot be resolved, so the player is asked
            // to name one.
            if (nameMatches.size() > 1) {
                return new OpponentSelection(null, true);
            }
            if (nameMatches.size() == 1) {
                target = nameMatches.get(0);
            }
        }
        if (target != null) {
            // Naming the active mind itself leaves no opponent, and this is reported as ambiguous
            // rather than as no target.
            return target.equals(activeMindId)
                    ? new OpponentSelection(null, true)
                    : new OpponentSelection(target, false);
        }

        List<UUID> conflictOpponents = new ArrayList<>();
        for (MindRelationRecord relation : multiData.getRelationsFor(activeMindId)) {
            if (relation.state() != MindRelationState.CONFLICT) {
                continue;
            }
            // Relations store the pair in either order, so the opponent is whichever side is not
            // the active mind.
            UUID opponent = relation.firstMindId().equals(activeMindId)
                    ? relation.secondMindId()
                    : relation.firstMindId();
            // Archived minds are left out, so a conflict with one does not make the choice
            // ambiguous.
            if (!multiData.isArchived(opponent)) {
                conflictOpponents.add(opponent);
            }
        }
        conflictOpponents.sort((left, right) -> left.toString().compareTo(right.toString()));
        // With two or more live conflicts and no name given, the code refuses to guess; exactly
        // one is chosen automatically.
        if (conflictOpponents.size() > 1) {
            return new OpponentSelection(null, true);
        }
        return new OpponentSelection(conflictOpponents.isEmpty() ? null : conflictOpponents.get(0), false);
    }

    private static void sendResult(
            ServerPlayer player,
            MinecraftServer server,
            UUID activeMindId,
            UUID opponentMindId,
            MindCeasefireService.Result result) {
        String active = MindIdentityManager.getDisplayName(server, activeMindId);
        String opponent = MindIdentityManager.getDisplayName(server, opponentMindId);
        // A switch expression over the enum with no default must cover every Result constant, so
        // adding a new constant fails to compile until a message is added here.
        Component message = switch (result) {
            case ACCEPTED_ONE_SIDE -> Component.m_237113_(
                            "[心智关系] " + active + " 已登记停手，但 " + opponent
                                    + " 也必须在两分钟内同意，战争才会真正结束。")
                    .m_130940_(ChatFormatting.YELLOW);
            case TRUCE_STARTED -> Component.m_237113_(
                            "[心智关系] 双方都已停手：" + active + " 与 " + opponent + " 进入停战期。")
                    .m_130940_(ChatFormatting.GREEN);
            case NO_CONFLICT -> Component.m_237113_("[心智关系] 这两个心智当前没有处于正式冲突中。")
                    .m_130940_(ChatFormatting.GRAY);
            case AMBIGUOUS -> Component.m_237113_("[心智关系] 无法确认要让哪一方停手，请明确指定冲突对象。")
                    .m_130940_(ChatFormatting.YELLOW);
            case ARCHIVED -> Component.m_237113_("[心智关系] 目标心智已归档，不能再登记新的停手动作。")
                    .m_130940_(ChatFormatting.GRAY);
            case DISABLED -> Component.m_237113_("[心智关系] 多心智关系系统当前已关闭。")
                    .m_130940_(ChatFormatting.GRAY);
        };
        player.m_213846_(message);
    }

    /**
     * A null opponent with ambiguous false means no conflict matched; ambiguous true always comes
     * with a null opponent.
     */
    private record OpponentSelection(UUID opponent, boolean ambiguous) {
    }
}
