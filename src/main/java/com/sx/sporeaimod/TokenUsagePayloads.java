/*
 * Runs a client-to-server round trip for token usage data. The client calls beginClientRequest for
 * a fresh id and sends it in a Request. The server checks whether the sender is authorized,
 * snapshots TokenUsageLedger.SERVER, builds display labels for the mind ids it finds and replies
 * with a Snapshot that echoes the id. The client handler keeps that Snapshot only while its id
 * still equals pendingRequest. A newer request or clearClientSnapshot therefore makes older
 * replies drop silently. The static client fields are shared with the screen that polls them.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class TokenUsagePayloads {

    public record Request(UUID requestId) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_request"));
        public static final StreamCodec<FriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec((value, buffer) -> buffer.m_130077_(value.requestId()), buffer -> new Request(buffer.m_130259_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The display name is at most 128 characters, matching the string limit used when the label is
     * encoded and decoded.
     */
    public record MindLabel(UUID id, String name) {}

    public record Snapshot(UUID requestId, boolean authorized, List<TokenUsageLedger.Entry> entries, List<MindLabel> minds)
            implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(new ResourceLocation("spore_ai", "token_usage_snapshot"));
        public static final StreamCodec<FriendlyByteBuf, Snapshot> CODEC = CustomPacketPayload.codec((value, buffer) -> {
            buffer.m_130077_(value.requestId());
            buffer.writeBoolean(value.authorized());
            buffer.m_130130_(value.entries().size());
            for (TokenUsageLedger.Entry entry : value.entries()) {
                buffer.writeLong(entry.time());
                buffer.m_130068_(entry.route());
                buffer.writeLong(entry.input());
                buffer.writeLong(entry.output());
                buffer.writeLong(entry.hit());
                buffer.writeLong(entry.miss());
                // mindId may be null for unattributed entries, so it is written with m_236821_ and
                // read back with the matching m_236868_.
                buffer.m_236821_(entry.mindId(), FriendlyByteBuf::m_130077_);
            }
            buffer.m_130130_(value.minds().size());
            for (MindLabel mind : value.minds()) {
                buffer.m_130077_(mind.id());
                buffer.m_130072_(mind.name(), 128);
            }
        }, buffer -> {
            UUID requestId = buffer.m_130259_();
            boolean authorized = buffer.readBoolean();
            int total = buffer.m_130242_();
            // The count is checked before the list is allocated, so a corrupt count such as 1000
            // fails fast. The bound of 256 is the same cap that the constructor enforces.
            if (total < 0 || total > 256) throw new IllegalArgumentException("invalid entry count");
            List<TokenUsageLedger.Entry> entries = new ArrayList<>(total);
            for (int i = 0; i < total; i++) {
                entries.add(new TokenUsageLedger.Entry(buffer.readLong(), buffer.m_130066_(AIRequestRoute.class),
                        buffer.readLong(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                        buffer.m_236868_(FriendlyByteBuf::m_130259_)));
            }
            int names = buffer.m_130242_();
            if (names < 0 || names > 256) throw new IllegalArgumentException("invalid mind count");
            List<MindLabel> minds = new ArrayList<>(names);
            for (int i = 0; i < names; i++) minds.add(new MindLabel(buffer.m_130259_(), buffer.m_130136_(128)));
            // An unauthorized snapshot keeps empty lists even if the decoded data held entries.
            return new Snapshot(requestId, authorized, authorized ? entries : List.of(), authorized ? minds : List.of());
        });

        /**
         * The lists are copied into unmodifiable lists, and the 256-item cap applies to every
         * Snapshot built, whether on the server before sending or on the client after decoding.
         */
        public Snapshot {
            entries = List.copyOf(entries);
            minds = List.copyOf(minds);
            if (entries.size() > 256 || minds.size() > 256) throw new IllegalArgumentException("too many entries");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Holds the id of the latest client request, or null once cleared. Only a reply carrying this
     * id is stored in clientSnapshot.
     */
    private static UUID pendingRequest;
    private static Snapshot clientSnapshot;

    private TokenUsagePayloads() {}

    public static void register(PayloadRegistrar registrar) {
        registrar.playToServer(Request.TYPE, Request.CODEC, (request, context) -> context.enqueueWork(() -> {
            // Only a ServerPlayer sender gets a reply.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Operators and the singleplayer host may see the usage data.
            GameProfile owner = player.f_8924_.m_236731_();
            // When owner is null, only the permission level check can grant access.
            boolean authorized = player.m_20310_(2) || (owner != null && owner.getId().equals(player.m_20148_()));
            // An unauthorized player still gets a reply, with empty lists and authorized false, so
            // the client can show a denial instead of waiting forever.
            List<TokenUsageLedger.Entry> entries = authorized ? TokenUsageLedger.SERVER.snapshot() : List.of();
            // Mind labels are built only from mind ids present in the entries. They are
            // deduplicated and sorted by UUID order, so the client selector cycles in a stable
            // order.
            List<MindLabel> minds = entries.stream()
                    .map(TokenUsageLedger.Entry::mindId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .sorted()
                    .map(mindId -> {
                        String name = HiveWorldData.get(player.f_8924_.m_129783_()).getMindName(mindId);
                        // A missing or blank name falls back to the first 8 characters of the UUID
                        // string, so 123e4567-e89b-... becomes 123e4567.
                        if (name == null || name.isBlank()) name = mindId.toString().substring(0, 8);
                        return new MindLabel(mindId, name.substring(0, Math.min(128, name.length())));
                    }).toList();
            PacketDistributor.sendToPlayer(player, new Snapshot(request.requestId(), authorized, entries, minds));
        }));
        registrar.playToClient(Snapshot.TYPE, Snapshot.CODEC, (snapshot, context) -> context.enqueueWork(() -> {
            // UUID.equals(null) is false, so once pendingRequest has been cleared, any late reply
            // is ignored.
            if (snapshot.requestId().equals(pendingRequest)) clientSnapshot = snapshot;
        }));
    }

    /**
     * The old snapshot is cleared along with the new id, so the screen shows the loading state
     * rather than data from a previous request.
     */
    public static UUID beginClientRequest() {
        pendingRequest = UUID.randomUUID();
        clientSnapshot = null;
        return pendingRequest;
    }

    public static Snapshot clientSnapshot() {
        return clientSnapshot;
    }

    public static void clearClientSnapshot() {
        pendingRequest = null;
        clientSnapshot = null;
    }
}
