/*
 * Defines the payload contract used by PayloadRegistrar. Every payload reports a Type whose
 * ResourceLocation id keys its registration and precedes its body on the wire. codec builds a
 * StreamCodec from a writer and reader pair.
 */
package com.sx.sporeaimod.network;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    /**
     * Null ids are rejected at construction, so registry lookups by id never receive a null key.
     */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
        public Type {
            Objects.requireNonNull(id);
        }
    }

    Type<? extends CustomPacketPayload> type();

    static <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(
            BiConsumer<T, FriendlyByteBuf> writer,
            Function<FriendlyByteBuf, T> reader
    ) {
        // Adapts argument order, because the writer takes (value, buffer) while StreamCodec.encode
        // takes (buffer, value).
        return new StreamCodec<>() {
            @Override
            public T decode(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void encode(FriendlyByteBuf buffer, T value) {
                writer.accept(value, buffer);
            }
        };
    }
}
