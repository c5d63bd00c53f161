/*
 * Defines the network payloads used to list, create, update and delete AI provider profiles, along
 * with the record for one listed profile. Each payload type has a TYPE under the spore_ai
 * namespace and a STREAM_CODEC built from its write method and its buffer constructor. Each buffer
 * constructor reads the fields in the order write emits them, using the same limit constant at
 * each position. Each compact constructor runs string fields through safe, so nulls become empty
 * strings and surrounding whitespace is trimmed before anything is written. The list payload holds
 * at most MAX_PROFILES entries, enforced when it is built, when it is written and when it is read.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIEditableProviderProfile;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class MindAIProviderProfilePayloads {
    /**
     * Limits passed with each string when writing and reading, and the maximum number of listed
     * profiles. Both sides must use the same constant at each field position for a packet to
     * round-trip.
     */
    private static final int MAX_PROFILES = 256;
    private static final int MAX_ID = 64;
    private static final int MAX_NAME = 128;
    private static final int MAX_PRESET = 64;
    private static final int MAX_URL = 512;
    private static final int MAX_MODEL = 256;
    private static final int MAX_KEY = 1024;
    private static final int MAX_MESSAGE = 256;

    private MindAIProviderProfilePayloads() {
    }

    /**
     * One row of the admin list. It carries only a hasApiKey flag, never the key itself, so the
     * list sent to clients reveals whether a key is set but not its value.
     */
    public record AdminProviderProfile(
            String profileId,
            String displayName,
            String publicModelName,
            String providerPreset,
            String apiUrl,
            boolean hasApiKey,
            String model) {
        /**
         * hasApiKey is a primitive boolean and needs no cleanup; every string field is passed
         * through safe.
         */
        public AdminProviderProfile {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
            providerPreset = safe(providerPreset);
            apiUrl = safe(apiUrl);
            model = safe(model);
        }

        public AdminProviderProfile(MindAIEditableProviderProfile profile) {
            this(profile.profileId(), profile.displayName(), profile.publicModelName(),
                    profile.providerPreset(), profile.apiUrl(), profile.hasApiKey(), profile.model());
        }

        /**
         * Reads in write's order. publicModelName uses MAX_MODEL rather than MAX_NAME on both
         * sides, so the two methods stay in step.
         */
        private AdminProviderProfile(FriendlyByteBuf buf) {
            this(buf.m_130136_(MAX_ID), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_MODEL),
                    buf.m_130136_(MAX_PRESET), buf.m_130136_(MAX_URL), buf.readBoolean(),
                    buf.m_130136_(MAX_MODEL));
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, MAX_ID);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130072_(publicModelName, MAX_MODEL);
            buf.m_130072_(providerPreset, MAX_PRESET);
            buf.m_130072_(apiUrl, MAX_URL);
            buf.writeBoolean(hasApiKey);
            buf.m_130072_(model, MAX_MODEL);
        }
    }

    /**
     * Carries no fields: write emits nothing and the buffer constructor reads nothing, so the
     * packet type alone is the request.
     */
    public record RequestProviderProfilesPayload() implements CustomPacketPayload {
        public static final Type<RequestProviderProfilesPayload> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "request_provider_profiles"));
        public static final StreamCodec<FriendlyByteBuf, RequestProviderProfilesPayload> STREAM_CODEC =
                CustomPacketPayload.codec(RequestProviderProfilesPayload::write, RequestProviderProfilesPayload::new);

        public RequestProviderProfilesPayload(FriendlyByteBuf buf) {
            this();
        }

        public void write(FriendlyByteBuf buf) {
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record SyncProviderProfilesPayload(
            boolean canManage,
            String message,
            List<AdminProviderProfile> profiles) implements CustomPacketPayload {
        public static final Type<SyncProviderProfilesPayload> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "sync_provider_profiles"));
        public static final StreamCodec<FriendlyByteBuf, SyncProviderProfilesPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncProviderProfilesPayload::write, SyncProviderProfilesPayload::new);

        /**
         * A null list becomes empty. A longer list is cut to its first 256 entries and then
         * copied, so later changes to the caller's list do not reach the payload.
         */
        public SyncProviderProfilesPayload {
            message = safe(message);
            profiles = profiles == null ? List.of()
                    : List.copyOf(profiles.subList(0, Math.min(MAX_PROFILES, profiles.size())));
        }

        public SyncProviderProfilesPayload(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.m_130136_(MAX_MESSAGE), readProfiles(buf));
        }

        /**
         * count is the smaller of the limit and the list size, and it is passed to m_130130_
         * before the entries. readProfiles expects this layout when reading.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(canManage);
            buf.m_130072_(message, MAX_MESSAGE);
            int count = Math.min(MAX_PROFILES, profiles.size());
            buf.m_130130_(count);
            for (int i = 0; i < count; i++) {
                profiles.get(i).write(buf);
            }
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Unlike AdminProviderProfile, this carries a replacementApiKey string, bounded by MAX_KEY,
     * together with the editable fields the server builds its draft from.
     */
    public record UpsertProviderProfilePayload(
            String profileId,
            String displayName,
            String publicModelName,
            String providerPreset,
            String apiUrl,
            String replacementApiKey,
            String model) implements CustomPacketPayload {
        public static final Type<UpsertProviderProfilePayload> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "upsert_provider_profile"));
        public static final StreamCodec<FriendlyByteBuf, UpsertProviderProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(UpsertProviderProfilePayload::write, UpsertProviderProfilePayload::new);

        public UpsertProviderProfilePayload {
            profileId = safe(profileId);
            displayName = safe(displayName);
            publicModelName = safe(publicModelName);
            providerPreset = safe(providerPreset);
            apiUrl = safe(apiUrl);
            replacementApiKey = safe(replacementApiKey);
            model = safe(model);
        }

        /**
         * The seventh value is read with MAX_KEY, which matches the key's position in write.
         */
        public UpsertProviderProfilePayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(MAX_ID), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_MODEL),
                    buf.m_130136_(MAX_PRESET), buf.m_130136_(MAX_URL), buf.m_130136_(MAX_KEY),
                    buf.m_130136_(MAX_MODEL));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, MAX_ID);
            buf.m_130072_(displayName, MAX_NAME);
            buf.m_130072_(publicModelName, MAX_MODEL);
            buf.m_130072_(providerPreset, MAX_PRESET);
            buf.m_130072_(apiUrl, MAX_URL);
            buf.m_130072_(replacementApiKey, MAX_KEY);
            buf.m_130072_(model, MAX_MODEL);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record DeleteProviderProfilePayload(String profileId) implements CustomPacketPayload {
        public static final Type<DeleteProviderProfilePayload> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "delete_provider_profile"));
        public static final StreamCodec<FriendlyByteBuf, DeleteProviderProfilePayload> STREAM_CODEC =
                CustomPacketPayload.codec(DeleteProviderProfilePayload::write, DeleteProviderProfilePayload::new);

        /**
         * A blank or whitespace-only id becomes "" here; nothing in this record rejects it.
         */
        public DeleteProviderProfilePayload {
            profileId = safe(profileId);
        }

        public DeleteProviderProfilePayload(FriendlyByteBuf buf) {
            this(buf.m_130136_(MAX_ID));
        }

        public void write(FriendlyByteBuf buf) {
            buf.m_130072_(profileId, MAX_ID);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * reasonCode holds the name of a MindAIProviderProfileMutationResult.Reason and is bounded by
     * MAX_ID on both sides.
     */
    public record ProviderProfileMutationResultPayload(
            boolean success,
            String reasonCode,
            String message) implements CustomPacketPayload {
        public static final Type<ProviderProfileMutationResultPayload> TYPE = new Type<>(
                new ResourceLocation("spore_ai", "provider_profile_mutation_result"));
        public static final StreamCodec<FriendlyByteBuf, ProviderProfileMutationResultPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ProviderProfileMutationResultPayload::write,
                        ProviderProfileMutationResultPayload::new);

        public ProviderProfileMutationResultPayload {
            reasonCode = safe(reasonCode);
            message = safe(message);
        }

        public ProviderProfileMutationResultPayload(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.m_130136_(MAX_ID), buf.m_130136_(MAX_MESSAGE));
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeBoolean(success);
            buf.m_130072_(reasonCode, MAX_ID);
            buf.m_130072_(message, MAX_MESSAGE);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Rejects a count below zero or above 256 with IllegalArgumentException before allocating
     * anything, so a bad count cannot size the ArrayList. The returned list is an unmodifiable
     * copy.
     */
    private static List<AdminProviderProfile> readProfiles(FriendlyByteBuf buf) {
        int count = buf.m_130242_();
        if (count < 0 || count > MAX_PROFILES) {
            throw new IllegalArgumentException("Provider profile count out of range");
        }
        List<AdminProviderProfile> profiles = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            profiles.add(new AdminProviderProfile(buf));
        }
        return List.copyOf(profiles);
    }

    /**
     * Turns null into "" and trims whitespace, so " my-model " becomes "my-model". Callers can
     * therefore treat every string field as non-null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
