/*
 * Checks the wire rules of the mod's payload codecs in three parts. Every codec must read back an
 * equal payload and use up exactly the bytes it wrote. Decoders refuse strings and list counts
 * past their bounds, while the senders cut lists to 256 and refuse seven style traits before
 * anything is written. Last, the payload registrar refuses payloads with leftover bytes, a decoded
 * payload of another type, the wrong direction, and a duplicate registration, and none of them
 * reaches a handler.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

/** The wire rules under the Sporeai, mind AI profile, provider profile, personality and token usage payloads. */
class PayloadCodecRulesTest {
    /**
     * A UUID string is 36 characters, the length the mind-id fields are read with.
     */
    private static final String MIND = UUID.randomUUID().toString();

    /**
     * Unread bytes after decoding mean the decoder reads less than the encoder wrote, which is
     * checked before the decoded value is compared with equals.
     */
    private static <T extends CustomPacketPayload> void roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, value);
        T read = codec.decode(buf);
        assertFalse(buf.isReadable(), value.type().id() + " left " + buf.readableBytes() + " bytes");
        assertEquals(value, read);
    }

    private static FriendlyByteBuf bytes(Consumer<FriendlyByteBuf> writer) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        return buf;
    }

    /**
     * The index changes the name, short id and one number, so two entries in one list are not
     * equal.
     */
    private static Sporeai.MindListEntry entry(int i) {
        return new Sporeai.MindListEntry(MIND, "Mind" + i, "AB" + i, true, false, true, false, true, false, 61.5,
                "HUMAN", "SELF", 2, 3, 140 + i, "[overworld] X:1", "LIVE", "minecraft:overworld", 1, 64, -9,
                "RESPAWN", 1234L);
    }

    @Test
    void everyCodecReadsBackExactlyWhatItWrote() {
        roundTrip(Sporeai.ToggleGlowPayload.STREAM_CODEC, new Sporeai.ToggleGlowPayload(true, MIND));
        roundTrip(Sporeai.UseMountSkillPayload.STREAM_CODEC, new Sporeai.UseMountSkillPayload(4711));
        roundTrip(Sporeai.RequestMindListPayload.STREAM_CODEC, new Sporeai.RequestMindListPayload());
        roundTrip(Sporeai.SyncMindListPayload.STREAM_CODEC,
                new Sporeai.SyncMindListPayload(List.of(entry(1), entry(2)), MIND, 77, 99999L));
        roundTrip(Sporeai.SyncStatsPayload.STREAM_CODEC, new Sporeai.SyncStatsPayload(12.5, 3, 4, "名", "AB12", MIND,
                5, true, false, "[overworld] X:0"));
        roundTrip(Sporeai.SyncMountPayload.STREAM_CODEC, new Sporeai.SyncMountPayload(7, -1, false));
        roundTrip(Sporeai.ConnectMindPayload.STREAM_CODEC, new Sporeai.ConnectMindPayload(MIND));
        roundTrip(Sporeai.RecallMindGirlPayload.STREAM_CODEC, new Sporeai.RecallMindGirlPayload(MIND));
        roundTrip(Sporeai.StartMindTrackingPayload.STREAM_CODEC, new Sporeai.StartMindTrackingPayload(MIND));
        roundTrip(Sporeai.RenameMindPayload.STREAM_CODEC, new Sporeai.RenameMindPayload(MIND, "新名字"));
        roundTrip(Sporeai.DeleteMindPayload.STREAM_CODEC, new Sporeai.DeleteMindPayload(MIND, true));
        roundTrip(Sporeai.ChangeCombatModePayload.STREAM_CODEC, new Sporeai.ChangeCombatModePayload(300, 2));
        roundTrip(Sporeai.TriggerAnimationPayload.STREAM_CODEC, new Sporeai.TriggerAnimationPayload());

        roundTrip(MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC,
                new MindAIProfilePayloads.RequestMindAIProfilePayload(MIND));
        roundTrip(MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC,
                new MindAIProfilePayloads.SetMindAIProfilePayload(MIND, "prov", "req", 6L));
        roundTrip(MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC,
                new MindAIProfilePayloads.SyncMindAIProfilePayload(MIND, "名", false, true, "HYBRID", 3L, "prov",
                        "req", "Prov", "model-x", "Req", 512,
                        List.of(new MindAIProfilePayloads.ProviderOption("prov", "Prov", "model-x")),
                        List.of(new MindAIProfilePayloads.RequestOption("req", "Req", 512))));
        roundTrip(MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC,
                new MindAIProfilePayloads.MindAIProfileResultPayload(MIND, false, "STALE_REVISION"));

        roundTrip(MindAIProviderProfilePayloads.RequestProviderProfilesPayload.STREAM_CODEC,
                new MindAIProviderProfilePayloads.RequestProviderProfilesPayload());
        roundTrip(MindAIProviderProfilePayloads.SyncProviderProfilesPayload.STREAM_CODEC,
                new MindAIProviderProfilePayloads.SyncProviderProfilesPayload(true, "msg", List.of(
                        new MindAIProviderProfilePayloads.AdminProviderProfile("p1", "P1", "pub", "OPENAI",
                                "https://a.example/v1", true, "gpt"))));
        roundTrip(MindAIProviderProfilePayloads.UpsertProviderProfilePayload.STREAM_CODEC,
                new MindAIProviderProfilePayloads.UpsertProviderProfilePayload("p1", "P1", "pub", "OPENAI",
                        "https://a.example/v1", "sk-1", "gpt"));
        roundTrip(MindAIProviderProfilePayloads.DeleteProviderProfilePayload.STREAM_CODEC,
                new MindAIProviderProfilePayloads.DeleteProviderProfilePayload("p1"));
        roundTrip(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload.STREAM_CODEC,
                new MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload(false, "PROFILE_IN_USE", "m"));

        List<MindPersonalityStyleTrait> traits = List.of(new MindPersonalityStyleTrait("粘人", 70),
                new MindPersonalityStyleTrait("cool", 5));
        roundTrip(MindPersonalityPayloads.RequestMindPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.RequestMindPersonalityPayload(MIND));
        roundTrip(MindPersonalityPayloads.SetMindPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.SetMindPersonalityPayload(MIND, 1, 2, 3, 4, 5, 6, 7, traits, "script",
                        "AQUA", 8L));
        roundTrip(MindPersonalityPayloads.ResetMindPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.ResetMindPersonalityPayload(MIND, 2L));
        roundTrip(MindPersonalityPayloads.ImportLegacyPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.ImportLegacyPersonalityPayload(MIND, 3L));
        roundTrip(MindPersonalityPayloads.DismissLegacyPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.DismissLegacyPersonalityPayload(MIND, 4L));
        roundTrip(MindPersonalityPayloads.SyncMindPersonalityPayload.STREAM_CODEC,
                new MindPersonalityPayloads.SyncMindPersonalityPayload(MIND, "名", "AB12", false, true, true,
                        "HUMANOID", true, 88.0, "依恋", 1, 2, 3, 4, 5, 6, 7, traits, "script", "GOLD",
                        LegacyPersonalityImportState.DISMISSED, false, 9L));
        roundTrip(MindPersonalityPayloads.MindPersonalityResultPayload.STREAM_CODEC,
                new MindPersonalityPayloads.MindPersonalityResultPayload(MIND, false, "DUPLICATE_STYLE_TRAIT"));

        roundTrip(TokenUsagePayloads.Request.CODEC, new TokenUsagePayloads.Request(UUID.randomUUID()));
        UUID mind = UUID.fromString(MIND);
        roundTrip(TokenUsagePayloads.Snapshot.CODEC, new TokenUsagePayloads.Snapshot(UUID.randomUUID(), true,
                List.of(new TokenUsageLedger.Entry(5L, AIRequestRoute.WAR_STRATEGY, 10, 20, 3, -1, mind),
                        new TokenUsageLedger.Entry(6L, AIRequestRoute.DIALOGUE, 1, 2, 3, 4, null)),
                List.of(new TokenUsagePayloads.MindLabel(mind, "名"))));
    }

    @Test
    void decodersRefuseOverlongStringsAndOutOfBoundCounts() {
        // 37 characters, one past the 36 the decoder accepts for a mind id.
        String tooLong = MIND + "x";
        assertThrows(DecoderException.class, () -> Sporeai.ConnectMindPayload.STREAM_CODEC.decode(
                bytes(b -> b.m_130072_(tooLong, 64))));
        // A valid id followed by a 33-character name; the name is refused.
        assertThrows(DecoderException.class, () -> Sporeai.RenameMindPayload.STREAM_CODEC.decode(
                bytes(b -> b.m_130072_(MIND, 36).m_130072_("n".repeat(33), 64))));
        // A list count of 257, one more than the 256 the senders cut lists to.
        assertThrows(DecoderException.class, () -> Sporeai.SyncMindListPayload.STREAM_CODEC.decode(
                bytes(b -> b.m_130130_(257))));
        // After the flag and an empty message, a profile count of 257; this decoder refuses with
        // IllegalArgumentException instead of DecoderException.
        assertThrows(IllegalArgumentException.class, () -> MindAIProviderProfilePayloads.SyncProviderProfilesPayload
                .STREAM_CODEC.decode(bytes(b -> {
                    b.writeBoolean(true);
                    b.m_130072_("", 256).m_130130_(257);
                })));
        // Seven personality values of 50 and then a trait count of 7; seven traits are refused on
        // reading as they are on sending.
        assertThrows(DecoderException.class, () -> MindPersonalityPayloads.SetMindPersonalityPayload.STREAM_CODEC
                .decode(bytes(b -> {
                    b.m_130072_(MIND, 36);
                    for (int i = 0; i < 7; i++) b.m_130130_(50);
                    b.m_130130_(7);
                })));
        // A snapshot marked authorized with an entry count of 257.
        assertThrows(IllegalArgumentException.class, () -> TokenUsagePayloads.Snapshot.CODEC.decode(
                bytes(b -> {
                    b.m_130077_(UUID.randomUUID()).writeBoolean(true);
                    b.m_130130_(257);
                })));
        // Encodes a profile whose two option lists are empty, so the last two bytes are the two
        // zero counts, one byte each.
        FriendlyByteBuf profile = bytes(b -> MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC.encode(b,
                new MindAIProfilePayloads.SyncMindAIProfilePayload(MIND, "", false, true, "HYBRID", 0L, "", "", "",
                        "", "", 0, List.of(), List.of())));
        // Those two bytes are dropped and rewritten as 257 provider options and 0 request options,
        // leaving everything before them valid.
        profile.writerIndex(profile.writerIndex() - 2);
        profile.m_130130_(257).m_130130_(0);
        assertThrows(IllegalArgumentException.class,
                () -> MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC.decode(profile));

        // The senders keep to the same bounds: lists are cut, seven traits are refused before sending.
        List<Sporeai.MindListEntry> many = new ArrayList<>(Collections.nCopies(300, entry(0)));
        // 300 entries given, 256 kept.
        assertEquals(256, new Sporeai.SyncMindListPayload(many, MIND, 0, 0L).entries().size());
        List<MindAIProfilePayloads.ProviderOption> options = Collections.nCopies(300,
                new MindAIProfilePayloads.ProviderOption("p", "P", "m"));
        // A null request option list is accepted by the constructor.
        assertEquals(256, new MindAIProfilePayloads.SyncMindAIProfilePayload(MIND, "", false, false, "", 0L, "", "",
                "", "", "", 0, options, null).providerOptions().size());
        List<MindPersonalityStyleTrait> seven = Collections.nCopies(7, new MindPersonalityStyleTrait("a", 1));
        assertThrows(IllegalArgumentException.class, () -> MindPersonalityPayloads.SetMindPersonalityPayload
                .STREAM_CODEC.encode(bytes(b -> { }), new MindPersonalityPayloads.SetMindPersonalityPayload(MIND,
                        1, 1, 1, 1, 1, 1, 1, seven, "", "", 0L)));
        // An unauthorized usage reply carries no entries even when some were written.
        FriendlyByteBuf denied = bytes(b -> TokenUsagePayloads.Snapshot.CODEC.encode(b, new TokenUsagePayloads.Snapshot(
                UUID.randomUUID(), false, List.of(new TokenUsageLedger.Entry(1L, AIRequestRoute.META, 1, 1, 1, 1,
                null)), List.of())));
        // The snapshot was written as not authorized, so the one entry it was given is not read
        // back.
        assertTrue(TokenUsagePayloads.Snapshot.CODEC.decode(denied).entries().isEmpty());
    }

    /** A payload whose codec reads less than it writes, or reads back another payload type. */
    private record Probe(int value) implements CustomPacketPayload {
        /**
         * Registered with a codec that writes an int but reads nothing, leaving four bytes unread.
         */
        static final Type<Probe> SHORT = new Type<>(new ResourceLocation("spore_ai", "tnet1_short_read"));
        /**
         * Registered with a codec that decodes Probe(1), whose type is SHORT, so the payload read
         * back is not of the type it was sent as.
         */
        static final Type<Probe> OTHER = new Type<>(new ResourceLocation("spore_ai", "tnet1_other_type"));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // A negative value selects OTHER, so Probe(-1) is sent through the OTHER registration.
            return value < 0 ? OTHER : SHORT;
        }
    }

    @Test
    void registrarRefusesLeftoverBytesForeignTypesWrongDirectionsAndDuplicates() {
        try (TestGame game = TestGame.start()) {
            game.tick(1);
            AtomicInteger handled = new AtomicInteger();
            PayloadRegistrar registrar = PayloadRegistrar.get();
            registrar.playToServer(Probe.SHORT, CustomPacketPayload.codec((p, b) -> b.writeInt(p.value()),
                    b -> new Probe(0)), (p, c) -> handled.incrementAndGet());
            registrar.playToServer(Probe.OTHER, CustomPacketPayload.codec((p, b) -> { }, b -> new Probe(1)),
                    (p, c) -> handled.incrementAndGet());
            // Probe(5) goes as SHORT, and its four unread bytes are refused.
            assertThrows(DecoderException.class, () -> PacketDistributor.sendToServer(new Probe(5)));
            // Probe(-1) goes as OTHER and decodes to Probe(1) of type SHORT, which is refused as a
            // foreign type.
            assertThrows(DecoderException.class, () -> PacketDistributor.sendToServer(new Probe(-1)));
            // A payload not registered for the server-bound direction is refused before sending.
            assertThrows(IllegalArgumentException.class,
                    () -> PacketDistributor.sendToServer(new Sporeai.SyncMountPayload(1, 2, true)));
            // A request payload sent to a player is refused in the same way.
            assertThrows(IllegalArgumentException.class,
                    () -> PacketDistributor.sendToPlayer(game.player(), new Sporeai.RequestMindListPayload()));
            // SyncStatsPayload already has a registration, so registering it again throws.
            assertThrows(IllegalStateException.class, () -> registrar.playToClient(Sporeai.SyncStatsPayload.TYPE,
                    Sporeai.SyncStatsPayload.STREAM_CODEC, (p, c) -> { }));
            // The ticks give any payload that slipped through a chance to be handled before the
            // count is read.
            game.tick(2);
            assertEquals(0, handled.get(), "a refused payload reached its handler");
        }
    }
}
