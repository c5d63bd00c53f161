/*
 * Defines the network messages for viewing and changing a mind's AI profile choice. A request
 * names a mind, a set message carries the chosen provider and request profile ids with an expected
 * revision, a sync message describes the current profile with the selectable options, and a result
 * message carries a success flag and a reason code. Each record normalizes its fields in its
 * compact constructor, writes them in a fixed order with per-field length limits, and reads them
 * back in that same order through a buffer constructor. fromSnapshot builds the sync message, and
 * the helpers bound option lists on both sides of the wire.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProviderProfilePublicInfo;
import com.sx.sporeaimod.ai.MindAIRequestProfilePublicInfo;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProfilePayloads {
    /**
     * Upper limit on the entries in each option list. Writers truncate to it and readers reject
     * larger counts, so both sides agree on the bound.
     */
    public static final int MAX_OPTIONS = 256;
    private static final int MAX_NAME = 128;
    /** A provider's public model name may be as long as the provider profile payloads allow. */
    private static final int MAX_MODEL = 256;
    /**
     * Limits for the permissionMode and reasonCode strings; each limit is used for both the write
     * and the read of its field.
     */
    private static final int MAX_MODE = 32;
    private static final int MAX_REASON = 32;

    private MindAIProfilePayloads() {
    }

    public record RequestMindAIProfilePayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "request_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, RequestMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestMindAIProfilePayload::write, RequestMindAIProfilePayload::new);

        /**
         * A null becomes the empty string, so the field is never null when write sends it.
         */
        public RequestMindAIProfilePayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindAIProfilePayload(FriendlyByteBuf buf) {
            // 36 is the length of a UUID's canonical string form, and the same limit is used in
            // write.
            this(buf.m_130136_(36));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SetMindAIProfilePayload(String mindUuid, String providerProfileId,
                                          String requestProfileId, long expectedRevision)
            implements CustomPacketPayload {
        public static final Type<SetMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "set_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SetMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindAIProfilePayload::write, SetMindAIProfilePayload::new);

        public SetMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
        }

        public SetMindAIProfilePayload(FriendlyByteBuf buf) {
            // Reads in the order that write uses: mind UUID, provider id, request id, then
            // revision. The two methods must change together.
            this(buf.m_130136_(36), buf.m_130136_(64), buf.m_130136_(64), buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(providerProfileId, 64);
            buf.m_130072_(requestProfileId, 64);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncMindAIProfilePayload(
            String mindUuid,
            String mindName,
            boolean archived,
            boolean editable,
            String permissionMode,
            long revision,
            String providerProfileId,
            String requestProfileId,
            String providerDisplayName,
            String providerPublicModelName,
            String requestDisplayName,
            int requestMaxOutputTokensCap,
            List<ProviderOption> providerOptions,
            List<RequestOption> requestOptions) implements CustomPacketPayload {
        public static final Type<SyncMindAIProfilePayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "sync_mind_ai_profile"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindAIProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindAIProfilePayload::write, SyncMindAIProfilePayload::new);

        /**
         * Nulls become empty strings, a negative revision or token cap is clamped to zero, and the
         * option lists become unmodifiable copies of at most MAX_OPTIONS entries. For example, 300
         * provider options keep only the first 256.
         */
        public SyncMindAIProfilePayload {
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            permissionMode = safe(permissionMode);
            revision = Math.max(0L, revision);
            providerProfileId = safe(providerProfileId);
            requestProfileId = safe(requestProfileId);
            providerDisplayName = safe(providerDisplayName);
            providerPublicModelName = safe(providerPublicModelName);
            requestDisplayName = safe(requestDisplayName);
            requestMaxOutputTokensCap = Math.max(0, requestMaxOutputTokensCap);
            providerOptions = boundedCopy(providerOptions);
            requestOptions = boundedCopy(requestOptions);
        }

        public SyncMindAIProfilePayload(FriendlyByteBuf buf) {
            // Java evaluates these arguments left to right, which makes the reads follow the field
            // order of write. The two option lists come last, each preceded by its count.
            this(buf.m_130136_(36), buf.m_130136_(MAX_NAME), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(MAX_MODE),
                    buf.m_130258_(), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_MODEL), buf.m_130136_(MAX_NAME), buf.m_130242_(),
                    readProviderOptions(buf), readRequestOptions(buf));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(mindName, MAX_NAME);
            buf.writeBoolean(archived);
            buf.writeBoolean(editable);
            buf.m_130072_(permissionMode, MAX_MODE);
            buf.m_130103_(revision);
            buf.m_130072_(providerProfileId, 64);
            buf.m_130072_(requestProfileId, 64);
            buf.m_130072_(providerDisplayName, MAX_NAME);
            buf.m_130072_(providerPublicModelName, MAX_MODEL);
            buf.m_130072_(requestDisplayName, MAX_NAME);
            buf.m_130130_(requestMaxOutputTokensCap);
            // The option lists are written after all scalar fields, and the reader checks each
            // count against MAX_OPTIONS.
            writeProviderOptions(buf, providerOptions);
            writeRequestOptions(buf, requestOptions);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record MindAIProfileResultPayload(String mindUuid, boolean success, String reasonCode)
            implements CustomPacketPayload {
        public static final Type<MindAIProfileResultPayload> TYPE =
                new Type<>(new ResourceLocation("spore_ai", "mind_ai_profile_result"));
        public static final StreamCodec<FriendlyByteBuf, MindAIProfileResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindAIProfileResultPayload::write, MindAIProfileResultPayload::new);

        public MindAIProfileResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindAIProfileResultPayload(FriendlyByteBuf buf) {
            // The reason code is bounded by MAX_REASON on both read and write.
            this(buf.m_130136_(36), buf.readBoolean(), buf.m_130136_(MAX_REASON));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.writeBoolean(success);
            buf.m_130072_(reasonCode, MAX_REASON);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ProviderOption(String profileId, String displayName, String publicModelName) {
        public ProviderOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
        }

        ProviderOption(FriendlyByteBuf buf) {
            // Field order and limits match write: the id is up to 64 characters, the display name
            // up to MAX_NAME, and the model name up to MAX_MODEL.
            this(buf.m_130136_(64), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_MODEL));
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, 64);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130072_(publicModelName, MAX_MODEL);
        }
    }

    public record RequestOption(String profileId, String displayName, int maxOutputTokensCap) {
        public RequestOption {
            profileId = safe(profileId);
            displayName = safe(displayName);
            // A negative cap becomes zero, the same clamp the sync record applies to its own cap.
            maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
        }

        RequestOption(FriendlyByteBuf buf) {
            this(buf.m_130136_(64), buf.m_130136_(MAX_NAME), buf.m_130242_());
        }

        void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, 64);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130130_(maxOutputTokensCap);
        }
    }

    /**
     * Returns null for a null snapshot. Options are taken from the snapshot's maps keyed by
     * profile id and sorted by display name ignoring case, with the profile id breaking ties. For
     * example, names beta, Alpha and alpha with ids p2, p3 and p1 end up ordered as p1 alpha, p3
     * Alpha, p2 beta.
     */
    public static SyncMindAIProfilePayload fromSnapshot(MindAIProfileSnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        List<ProviderOption> providers = new ArrayList<>();
        for (Map.Entry<String, MindAIProviderProfilePublicInfo> entry : snapshot.providerOptions().entrySet()) {
            MindAIProviderProfilePublicInfo info = entry.getValue();
            providers.add(new ProviderOption(entry.getKey(), info.displayName(), info.publicModelName()));
        }
        providers.sort(Comparator.comparing(ProviderOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProviderOption::profileId));

        List<RequestOption> requests = new ArrayList<>();
        for (Map.Entry<String, MindAIRequestProfilePublicInfo> entry : snapshot.requestOptions().entrySet()) {
            MindAIRequestProfilePublicInfo info = entry.getValue();
            requests.add(new RequestOption(entry.getKey(), info.displayName(), info.maxOutputTokensCap()));
        }
        requests.sort(Comparator.comparing(RequestOption::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(RequestOption::profileId));

        // A null mind id is sent as the empty string; the record constructor then normalizes and
        // truncates the other fields.
        return new SyncMindAIProfilePayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.archived(),
                snapshot.editable(),
                snapshot.permissionMode().name(),
                snapshot.revision(),
                snapshot.providerProfileId(),
                snapshot.requestProfileId(),
                snapshot.providerInfo().displayName(),
                snapshot.providerInfo().publicModelName(),
                snapshot.requestInfo().displayName(),
                snapshot.requestInfo().maxOutputTokensCap(),
                providers,
                requests);
    }

    private static List<ProviderOption> readProviderOptions(FriendlyByteBuf buf) {
        // The count is checked before the list is allocated, so an oversized count throws instead
        // of sizing the list.
        int count = readOptionCount(buf);
        List<ProviderOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new ProviderOption(buf));
        }
        return List.copyOf(result);
    }

    private static List<RequestOption> readRequestOptions(FriendlyByteBuf buf) {
        int count = readOptionCount(buf);
        List<RequestOption> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new RequestOption(buf));
        }
        return List.copyOf(result);
    }

    private static void writeProviderOptions(FriendlyByteBuf buf, List<ProviderOption> options) {
        // Writes at most MAX_OPTIONS entries and a count that matches them. A longer list is cut
        // without error instead of producing a count that the reader would reject.
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    private static void writeRequestOptions(FriendlyByteBuf buf, List<RequestOption> options) {
        int count = Math.min(MAX_OPTIONS, options.size());
        buf.m_130130_(count);
        for (int i = 0; i < count; i++) {
            options.get(i).write(buf);
        }
    }

    private static int readOptionCount(FriendlyByteBuf buf) {
        // A negative count or a count over MAX_OPTIONS throws IllegalArgumentException, which
        // stops the whole sync message from being decoded.
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_OPTIONS) {
            throw new IllegalArgumentException("AI profile option count out of range: " + count);
        }
        return count;
    }

    /**
     * Null and empty input both give an immutable empty list; otherwise the first MAX_OPTIONS
     * elements are copied. List.copyOf rejects null elements with a NullPointerException.
     */
    private static <T> List<T> boundedCopy(List<T> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        return List.copyOf(values.subList(0, Math.min(MAX_OPTIONS, values.size())));
    }

    /**
     * Shared null-to-empty normalizer used for every string field in these records.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
