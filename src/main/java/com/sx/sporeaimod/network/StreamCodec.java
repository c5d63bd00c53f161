/*
 * Decodes a value of type T from, and encodes one into, a buffer of type B.
 */
package com.sx.sporeaimod.network;

public interface StreamCodec<B, T> {
    T decode(B buffer);

    void encode(B buffer, T value);
}
