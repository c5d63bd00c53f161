/*
 * Defines the network messages for viewing and editing one mind's personality. A request carries
 * only a mind id, and a sync message carries the full view of that mind. The set, reset,
 * import-legacy and dismiss-legacy messages each carry an expected revision, and a result message
 * returns a success flag with a reason code. Each record has a compact constructor that turns null
 * strings into empty ones, a buffer constructor and write method that must handle fields in the
 * same order, and a codec built from that pair. Shared static helpers encode the bounded
 * style-trait list and the legacy import state, and fromSnapshot builds the sync message from a
 * MindPersonalitySnapshot.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MindPersonalityPayloads {
    /**
     * Length caps shared by the read and write sides. Each field passes the same cap to its read
     * call and its write call, so a reader never refuses a string that its matching writer
     * accepted. The literal limits 36 and 24 follow the same pairing.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_SHORT_ID = 16;
    private static final int MAX_STAGE = 32;
    private static final int MAX_REASON = 32;
    /**
     * Caps the style-trait list on both sides: readStyleTraits rejects a count of 7 before
     * allocating anything, and writeStyleTraits refuses to encode seven traits.
     */
    private static final int MAX_STYLE_TRAITS = 6;
    private static final int MAX_STYLE_NAME = 32;
    private static final int MAX_ADVANCED_SCRIPT = 512;

    /**
     * Only a holder for the nested records and static helpers, so it is never instantiated.
     */
    private MindPersonalityPayloads() {
    }

    public record RequestMindPersonalityPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RequestMindPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "request_mind_personality"));
        /**
         * The codec is built from write and the buffer constructor, so a field added to the record
         * must go into both at the same position. The other records follow the same pattern.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindPersonalityPayload> STREAM_CODEC = CustomPacketPayload.codec(RequestMindPersonalityPayload::write, RequestMindPersonalityPayload::new);

        /**
         * Replaces a null id with an empty string, so write always has a non-null value to encode.
         */
        public RequestMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public RequestMindPersonalityPayload(FriendlyByteBuf buf) {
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

    /**
     * Full view of one mind: its identity, status flags, body and affection stages, seven
     * personality scores, style traits, script, reply color, legacy import status and revision.
     */
    public record SyncMindPersonalityPayload(String mindUuid, String mindName, String shortId, boolean archived,
                                             boolean active, boolean editable, String bodyStage, boolean humanForm,
                                             double affection, String affectionStage, int yandere, int tsundere,
                                             int aloof, int gentle, int sharpTongue, int dominant, int fungalTone,
                                             List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                             String replyColor,
                                             LegacyPersonalityImportState legacyImportState,
                                             boolean legacyImportAvailable,
                                             long revision) implements CustomPacketPayload {
        public static final Type<SyncMindPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "sync_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SyncMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindPersonalityPayload::write, SyncMindPersonalityPayload::new);

        /**
         * Strings default to empty and the import state defaults to NOT_DECIDED. The trait list
         * becomes an immutable copy, and List.copyOf throws on a null element. A negative revision
         * is clamped, so -5 becomes 0. Booleans, scores and affection are kept as given.
         */
        public SyncMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            mindName = safe(mindName);
            shortId = safe(shortId);
            bodyStage = safe(bodyStage);
            affectionStage = safe(affectionStage);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
            replyColor = safe(replyColor);
            legacyImportState = legacyImportState == null ? LegacyPersonalityImportState.NOT_DECIDED : legacyImportState;
            revision = Math.max(0L, revision);
        }

        /**
         * Java evaluates arguments left to right, so the reads run in exactly the order write
         * emits the fields. For example, readStyleTraits falls between fungalTone and the advanced
         * script, matching write.
         */
        public SyncMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_SHORT_ID),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130136_(MAX_STAGE),
                    buf.readBoolean(), buf.readDouble(), buf.m_130136_(MAX_STAGE), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), readStyleTraits(buf), buf.m_130136_(MAX_ADVANCED_SCRIPT),
                    buf.m_130136_(24), readLegacyImportState(buf), buf.readBoolean(), buf.m_130258_());
        }

        /**
         * The order here must mirror the buffer constructor field for field; swapping two
         * same-typed fields would not fail but would silently exchange their values on the other
         * side.
         */
        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(mindName, MAX_NAME);
            buf.m_130072_(shortId, MAX_SHORT_ID);
            buf.writeBoolean(archived);
            buf.writeBoolean(active);
            buf.writeBoolean(editable);
            buf.m_130072_(bodyStage, MAX_STAGE);
            buf.writeBoolean(humanForm);
            buf.writeDouble(affection);
            buf.m_130072_(affectionStage, MAX_STAGE);
            buf.m_130130_(yandere);
            buf.m_130130_(tsundere);
            buf.m_130130_(aloof);
            buf.m_130130_(gentle);
            buf.m_130130_(sharpTongue);
            buf.m_130130_(dominant);
            buf.m_130130_(fungalTone);
            // Throws IllegalArgumentException for more than six traits or a null entry, after the
            // earlier fields are already in the buffer.
            writeStyleTraits(buf, styleTraits);
            buf.m_130072_(advancedScript, MAX_ADVANCED_SCRIPT);
            buf.m_130072_(replyColor, 24);
            // The state goes out as its constant name rather than an ordinal, and on decode an
            // unrecognised name becomes NOT_DECIDED instead of failing the packet.
            writeLegacyImportState(buf, legacyImportState);
            buf.writeBoolean(legacyImportAvailable);
            buf.m_130103_(revision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Edit message: it carries only the editable parts (the seven scores, traits, script and
     * color) plus the revision the sender expects. Names, stages and affection are not sent.
     */
    public record SetMindPersonalityPayload(String mindUuid, int yandere, int tsundere, int aloof, int gentle,
                                            int sharpTongue, int dominant, int fungalTone,
                                            List<MindPersonalityStyleTrait> styleTraits, String advancedScript,
                                            String replyColor,
                                            long expectedRevision) implements CustomPacketPayload {
        public static final Type<SetMindPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "set_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, SetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SetMindPersonalityPayload::write, SetMindPersonalityPayload::new);

        /**
         * Normalises only the id, the traits and the two strings. The scores and expectedRevision
         * pass through unchanged.
         */
        public SetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
            styleTraits = styleTraits == null ? List.of() : List.copyOf(styleTraits);
            advancedScript = safe(advancedScript);
            replyColor = safe(replyColor);
        }

        /**
         * Convenience form for score-only edits: it sends an empty trait list and empty script and
         * color strings.
         */
        public SetMindPersonalityPayload(String mindUuid, int yandere, int tsundere, int aloof, int gentle,
                                         int sharpTongue, int dominant, int fungalTone, long expectedRevision) {
            this(mindUuid, yandere, tsundere, aloof, gentle, sharpTongue, dominant, fungalTone, List.of(), "", "", expectedRevision);
        }

        /**
         * Reads in the same order that write below emits.
         */
        public SetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    readStyleTraits(buf), buf.m_130136_(MAX_ADVANCED_SCRIPT), buf.m_130136_(24), buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130130_(yandere);
            buf.m_130130_(tsundere);
            buf.m_130130_(aloof);
            buf.m_130130_(gentle);
            buf.m_130130_(sharpTongue);
            buf.m_130130_(dominant);
            buf.m_130130_(fungalTone);
            writeStyleTraits(buf, styleTraits);
            buf.m_130072_(advancedScript, MAX_ADVANCED_SCRIPT);
            buf.m_130072_(replyColor, 24);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries only the id and the expected revision. Its layout is the same as the import and
     * dismiss messages, so only TYPE tells the three apart.
     */
    public record ResetMindPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ResetMindPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "reset_mind_personality"));
        public static final StreamCodec<FriendlyByteBuf, ResetMindPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ResetMindPersonalityPayload::write, ResetMindPersonalityPayload::new);

        public ResetMindPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ResetMindPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same two-field layout as the reset message, registered under its own TYPE.
     */
    public record ImportLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<ImportLegacyPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "import_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, ImportLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ImportLegacyPersonalityPayload::write, ImportLegacyPersonalityPayload::new);

        public ImportLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public ImportLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Same two-field layout as reset and import, registered under its own TYPE.
     */
    public record DismissLegacyPersonalityPayload(String mindUuid, long expectedRevision) implements CustomPacketPayload {
        public static final Type<DismissLegacyPersonalityPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "dismiss_legacy_personality"));
        public static final StreamCodec<FriendlyByteBuf, DismissLegacyPersonalityPayload> STREAM_CODEC =
                CustomPacketPayload.codec(DismissLegacyPersonalityPayload::write, DismissLegacyPersonalityPayload::new);

        public DismissLegacyPersonalityPayload {
            mindUuid = safe(mindUuid);
        }

        public DismissLegacyPersonalityPayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(36), buf.m_130258_());
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130103_(expectedRevision);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Reports whether an operation on the given mind succeeded. The reason code is a short string
     * capped at MAX_REASON.
     */
    public record MindPersonalityResultPayload(String mindUuid, boolean success, String reasonCode) implements CustomPacketPayload {
        public static final Type<MindPersonalityResultPayload> TYPE = new Type<>(new ResourceLocation("spore_ai", "mind_personality_result"));
        public static final StreamCodec<FriendlyByteBuf, MindPersonalityResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(MindPersonalityResultPayload::write, MindPersonalityResultPayload::new);

        /**
         * Null id and reason become empty strings, so a result built with no reason still encodes.
         */
        public MindPersonalityResultPayload {
            mindUuid = safe(mindUuid);
            reasonCode = safe(reasonCode);
        }

        public MindPersonalityResultPayload(FriendlyByteBuf buf) {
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

    /**
     * Returns null for a null snapshot. A null mind id becomes an empty string, and the reply
     * color is sent as its constant name, or empty if absent. The seven profile scores are
     * flattened into separate ints, and any remaining nulls are normalised by the record's compact
     * constructor.
     */
    public static SyncMindPersonalityPayload fromSnapshot(MindPersonalitySnapshot snapshot) {
        if (snapshot == null) {
            return null;
        }
        MindPersonalityProfile profile = snapshot.profile();
        return new SyncMindPersonalityPayload(
                snapshot.mindId() == null ? "" : snapshot.mindId().toString(),
                snapshot.mindName(),
                snapshot.shortId(),
                snapshot.archived(),
                snapshot.active(),
                snapshot.editable(),
                snapshot.bodyStage(),
                snapshot.humanForm(),
                snapshot.affection(),
                snapshot.affectionStage(),
                profile.yandere(),
                profile.tsundere(),
                profile.aloof(),
                profile.gentle(),
                profile.sharpTongue(),
                profile.dominant(),
                profile.fungalTone(),
                snapshot.styleTraits(),
                snapshot.advancedScript(),
                snapshot.replyColor() == null ? "" : snapshot.replyColor().name(),
                snapshot.legacyImportState(),
                snapshot.legacyImportAvailable(),
                snapshot.revision()
        );
    }

    /**
     * Decodes a count and then that many name/strength pairs. A count below 0 or above six throws
     * DecoderException, so a bad buffer is rejected before any trait is read.
     */
    private static List<MindPersonalityStyleTrait> readStyleTraits(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_STYLE_TRAITS) {
            throw new DecoderException("Invalid personality style trait count: " + count);
        }
        List<MindPersonalityStyleTrait> traits = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            traits.add(new MindPersonalityStyleTrait(buf.m_130136_(MAX_STYLE_NAME), buf.m_130242_()));
        }
        // Returns an immutable list; the sync and set constructors copy it again without cost to
        // correctness.
        return List.copyOf(traits);
    }

    /**
     * A null list is encoded as count 0, which decodes as an empty list. The size check runs
     * before anything is written, so an oversize list adds no count to the buffer.
     */
    private static void writeStyleTraits(FriendlyByteBuf buf, List<MindPersonalityStyleTrait> styleTraits) {
        List<MindPersonalityStyleTrait> traits = styleTraits == null ? List.of() : styleTraits;
        if (traits.size() > MAX_STYLE_TRAITS) {
            throw new IllegalArgumentException("Too many personality style traits: " + traits.size());
        }
        buf.m_130130_(traits.size());
        for (MindPersonalityStyleTrait trait : traits) {
            // A null trait or name is rejected here because it cannot be written as a name string,
            // and a partly written list would shift every later field.
            if (trait == null || trait.name() == null) {
                throw new IllegalArgumentException("Personality style trait and name must be non-null");
            }
            buf.m_130072_(trait.name(), MAX_STYLE_NAME);
            buf.m_130130_(trait.strength());
        }
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for any string that is not exactly a constant
     * name. That case is mapped to NOT_DECIDED, so one unknown state never aborts decoding the
     * whole sync message.
     */
    private static LegacyPersonalityImportState readLegacyImportState(FriendlyByteBuf buf) {
        String raw = buf.m_130136_(MAX_STAGE);
        try {
            return LegacyPersonalityImportState.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return LegacyPersonalityImportState.NOT_DECIDED;
        }
    }

    /**
     * Mirrors the compact constructor's default, so a null state is sent as NOT_DECIDED rather
     * than failing the write.
     */
    private static void writeLegacyImportState(FriendlyByteBuf buf, LegacyPersonalityImportState state) {
        LegacyPersonalityImportState safeState = state == null ? LegacyPersonalityImportState.NOT_DECIDED : state;
        buf.m_130072_(safeState.name(), MAX_STAGE);
    }

    /**
     * Null-to-empty normaliser used by every compact constructor, so no string field of these
     * records is ever null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
