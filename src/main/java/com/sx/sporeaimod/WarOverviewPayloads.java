/*
 * Defines the three network messages behind the war overview screen and the handlers for them. A
 * client sends a Request naming a mind and, optionally, a campaign. The server works out the
 * sender's authority, selects one of the campaigns that authority may see, and answers with a
 * Snapshot of overview lines, tracking targets and campaign choices. An Order carries a player
 * action; the server re-checks authority and campaign, and informs the strategy service when the
 * action is accepted. On the client, each received Snapshot is stored in a map keyed by mind id,
 * which the screen reads and can clear.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class WarOverviewPayloads {
    /**
     * Holds the latest Snapshot per mind id on the client; a newer snapshot for the same mind
     * replaces the older one. The concurrent map lets different threads read and write it without
     * extra locking.
     */
    private static final Map<UUID, Snapshot> CLIENT_SNAPSHOTS = new ConcurrentHashMap<>();
    private WarOverviewPayloads() {}

    public record Request(UUID mindId, UUID campaignId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = WarOverviewPayloads.type("war_overview_request");
        /**
         * campaignId may be null, as the one-argument constructor shows, so it uses a different
         * pair of write and read calls than mindId. The encoder and decoder lambdas must keep the
         * same field order: mind first, then campaign.
         */
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
                (value, buf) -> { buf.m_130077_(value.mindId()); buf.m_236821_(value.campaignId(), (b, id) -> b.m_130077_(id)); },
                buf -> new Request(buf.m_130259_(), buf.m_236868_(b -> b.m_130259_())));
        /**
         * Leaves the choice to the server: with no campaign requested, selectCampaign picks among
         * the authorized campaigns.
         */
        public Request(UUID mindId) { this(mindId, null); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Order(UUID campaignId, UUID mindId, WarPlayerAction action, UUID targetId) implements CustomPacketPayload {
        public static final Type<Order> TYPE = WarOverviewPayloads.type("war_overview_order");
        /**
         * Writes campaign, mind, action and then the optional target, and the decoder reads them
         * back in that order. Reordering either side alone corrupts every later field.
         */
        public static final StreamCodec<FriendlyByteBuf, Order> CODEC = CustomPacketPayload.codec(
                (order, buf) -> { buf.m_130077_(order.campaignId()); buf.m_130077_(order.mindId()); buf.m_130068_(order.action()); buf.m_236821_(order.targetId(), (b, id) -> b.m_130077_(id)); },
                buf -> new Order(buf.m_130259_(), buf.m_130259_(), buf.m_130066_(WarPlayerAction.class), buf.m_236868_(b -> b.m_130259_())));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * An entry in the campaign picker. Both mind names are written and read with a limit argument
     * of 128.
     */
    public record CampaignChoice(UUID campaignId, String firstName, String secondName) {}
    /**
     * campaignId is null when no campaign was selected. requestedCampaignId echoes what the client
     * asked for, which can be null or differ from campaignId.
     */
    public record Snapshot(UUID campaignId, UUID mindId, List<WarOverviewLine> lines,
                           List<WarOverviewTrackingRules.Selectable> trackingTargets,
                           List<CampaignChoice> campaignChoices, UUID requestedCampaignId) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = WarOverviewPayloads.type("war_overview_snapshot");
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((value, buf) -> {
            buf.m_236821_(value.campaignId(), (b, id) -> b.m_130077_(id));
            buf.m_130077_(value.mindId());
            // Each line is written as its key followed by its args, and each arg as raw text plus
            // an optional translatable key. The nested reader in the decoder mirrors this
            // structure.
            buf.m_236828_(value.lines(), (b, line) -> { b.m_130070_(line.key()); b.m_236828_(line.args(), (bb, arg) -> { bb.m_130070_(arg.raw()); bb.m_236821_(arg.translatableKey(), (cb, key) -> cb.m_130070_(key)); }); });
            // Each target is seven fields in a fixed order: optional front id, optional node id,
            // dimension, x, y, z and the loaded flag. The Selectable constructor call in the
            // decoder reads them in the same order.
            buf.m_236828_(value.trackingTargets(), (b, target) -> { b.m_236821_(target.frontId(), (bb, id) -> bb.m_130077_(id)); b.m_236821_(target.nodeId(), (bb, id) -> bb.m_130077_(id)); b.m_130070_(target.dimension()); b.writeDouble(target.x()); b.writeDouble(target.y()); b.writeDouble(target.z()); b.writeBoolean(target.loaded()); });
            buf.m_236828_(value.campaignChoices(), (b, choice) -> { b.m_130077_(choice.campaignId()); b.m_130072_(choice.firstName(), 128); b.m_130072_(choice.secondName(), 128); });
            buf.m_236821_(value.requestedCampaignId(), (b, id) -> b.m_130077_(id));
        }, buf -> new Snapshot(buf.m_236868_(b -> b.m_130259_()), buf.m_130259_(),
                buf.m_236845_(b -> new WarOverviewLine(b.m_130277_(),
                        b.m_236845_(bb -> new WarOverviewLine.Arg(bb.m_130277_(),
                                bb.m_236868_(s -> s.m_130277_()))))),
                buf.m_236845_(b -> new WarOverviewTrackingRules.Selectable(b.m_236868_(x -> x.m_130259_()), b.m_236868_(x -> x.m_130259_()), b.m_130277_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readBoolean())),
                buf.m_236845_(b -> new CampaignChoice(b.m_130259_(), b.m_130136_(128), b.m_130136_(128))),
                buf.m_236868_(b -> b.m_130259_())));
        /**
         * Shortcut with no campaign choices, and with requestedCampaignId set equal to campaignId.
         */
        public Snapshot(UUID campaignId, UUID mindId, List<WarOverviewLine> lines,
                        List<WarOverviewTrackingRules.Selectable> trackingTargets) {
            this(campaignId, mindId, lines, trackingTargets, List.of(), campaignId);
        }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Each handler defers its body through enqueueWork. Both server handlers return silently when
     * the context's player is not a ServerPlayer.
     */
    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
            // A missing actor gives a null authority, which is still passed to the rule checks
            // rather than ending the request.
            WarPlayerOrderRules.Authority authority = actor == null ? null : new WarPlayerOrderRules.Authority(
                    actor.sourceMindId(), actor.favoredPlayerId(), actor.operator(),
                    actor.sourceLive(), actor.sourceArchived());
            MultiMindWorldData state = MultiMindWorldData.get(player.f_8924_.m_129783_());
            // Only campaigns whose minds are in CONFLICT are candidates. The rules then narrow
            // them to those this mind, authority and player may see.
            List<UUID> authorized = WarOverviewCampaignRules.authorizedCampaignIds(activeCampaigns(state),
                    request.mindId(), authority, player.m_20148_());
            UUID campaignId = WarOverviewCampaignRules.selectCampaign(authorized, request.campaignId());
            List<CampaignChoice> campaignChoices = campaignChoices(player, state, authorized);
            boolean own = WarOverviewRules.mayView(authority, request.mindId(), player.m_20148_());
            // No campaign was selected. A permitted viewer gets the strategy mode line plus
            // not_at_war when no campaign was requested, or campaign.unavailable when one was.
            // Anyone else gets no lines. A reply is still sent so the client receives the campaign
            // choices.
            if (campaignId == null) {
                List<WarOverviewLine> empty = own ? List.of(
                        WarOverviewRules.modeLine(HiveConfig.ENABLE_WAR_AI_STRATEGY.get()),
                        new WarOverviewLine(request.campaignId() == null
                                ? "spore_ai.war_overview.not_at_war" : "spore_ai.war_overview.campaign.unavailable", List.of())) : List.of();
                PacketDistributor.sendToPlayer(player, new Snapshot(null, request.mindId(), empty, List.of(), campaignChoices, request.campaignId())); return;
            }
            WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
            // Viewers allowed by mayView get the full lines; otherwise opponent lines if
            // mayObserveOpponent permits; otherwise nothing. Tracking targets are included only in
            // the full view.
            List<WarOverviewLine> lines = own ? WarOverviewService.lines(player, campaignId, request.mindId())
                    : WarOverviewRules.mayObserveOpponent(authority, request.mindId(), player.m_20148_(), campaign)
                    ? WarOverviewService.opponentLines(player, campaign, request.mindId())
                    : List.of();
            PacketDistributor.sendToPlayer(player, new Snapshot(campaignId, request.mindId(), lines,
                    own ? WarOverviewTrackingService.selectableTargets(player, campaignId, request.mindId()) : List.of(),
                    campaignChoices, request.campaignId()));
        }));
        registrar.playToServer(Order.TYPE, Order.CODEC, (order, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
            // An Order needs a resolved actor whose source mind equals the order's mind; otherwise
            // it is dropped with no reply. Because of this check, building Authority from
            // order.mindId matches actor.sourceMindId.
            if (actor == null || !order.mindId().equals(actor.sourceMindId())) return;
            WarPlayerOrderRules.Authority authority = new WarPlayerOrderRules.Authority(order.mindId(),
                    actor.favoredPlayerId(), actor.operator(), actor.sourceLive(), actor.sourceArchived());
            MultiMindWorldData state = MultiMindWorldData.get(player.f_8924_.m_129783_());
            // The order's campaign id goes through the same authorization and selection as a
            // Request. When nothing is selected, the order is dropped.
            UUID campaignId = WarOverviewCampaignRules.selectCampaign(WarOverviewCampaignRules.authorizedCampaignIds(
                    activeCampaigns(state), order.mindId(), authority, player.m_20148_()), order.campaignId());
            if (campaignId == null) return;
            // The same now value is passed to both accept and notifyPlayerOrder.
            long now = player.m_284548_().m_46467_();
            WarPlayerOrderRules.Result result = WarPlayerOrderService.accept(state, order.action(), campaignId,
                    order.mindId(), player.m_20148_(), order.targetId(),
                    WarPlayerOrderTargetResolver.candidateIds(WarOverviewService.orderNodeCandidates(player, campaignId, order.mindId())),
                    authority, now);
            // Only an ACCEPTED outcome notifies the strategy service; no outcome sends anything
            // back to the player.
            if (result.outcome() == WarPlayerOrderRules.Outcome.ACCEPTED) {
                WarStrategyService.notifyPlayerOrder(player.f_8924_, state, WarTheaterConfig.snapshot(), campaignId, order.mindId(), now);
            }
        }));
        // The client handler only stores the snapshot; readers fetch it later through
        // clientSnapshot.
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> acceptClientSnapshot(snapshot)));
    }

    /**
     * A campaign counts as active only when a relation record exists for its two minds and that
     * record's state is CONFLICT. Campaigns with no relation record are left out.
     */
    private static List<WarCampaignRecord> activeCampaigns(MultiMindWorldData state) {
        return state.getAllWarCampaigns().stream().filter(campaign -> {
            MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
            return relation != null && relation.state() == MindRelationState.CONFLICT;
        }).toList();
    }

    /**
     * Keeps the order of the authorized list and takes both display names from HiveWorldData for
     * the campaign's two minds.
     */
    private static List<CampaignChoice> campaignChoices(ServerPlayer player, MultiMindWorldData state, List<UUID> authorized) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        return authorized.stream().map(id -> {
            WarCampaignRecord campaign = state.getWarCampaignById(id);
            return new CampaignChoice(id, hive.getMindName(campaign.firstMindId()),
                    hive.getMindName(campaign.secondMindId()));
        }).toList();
    }

    static void acceptClientSnapshot(Snapshot snapshot) {
        // Snapshots without a mind id are skipped because the mind id is the map key, and
        // ConcurrentHashMap rejects null keys.
        if (snapshot != null && snapshot.mindId() != null) CLIENT_SNAPSHOTS.put(snapshot.mindId(), snapshot);
    }

    public static Snapshot clientSnapshot(UUID mindId) {
        // Returns null when no snapshot has been received for this mind, or after
        // clearClientSnapshots.
        return CLIENT_SNAPSHOTS.get(mindId);
    }

    public static void clearClientSnapshots() {
        CLIENT_SNAPSHOTS.clear();
    }

    /**
     * All three payload types share the spore_ai namespace, so each path must be unique to keep
     * the types distinct.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> type(String path) {
        return new CustomPacketPayload.Type<>(new ResourceLocation("spore_ai", path));
    }
}
