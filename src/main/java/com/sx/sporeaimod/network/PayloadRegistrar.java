/*
 * Sends all mod payloads over one Forge SimpleChannel with two message ids: 0 for every
 * server-bound payload and 1 for every client-bound one. Each payload Type is registered with a
 * codec and a handler in a per-direction map. Encoding writes the type id and then the codec body.
 * Decoding reads the id, looks up that direction's codec and validates the result. Received
 * messages run on the main thread and go to the handler registered under the payload's id. A type
 * must be registered before it is sent or received, or the lookup throws.
 */
package com.sx.sporeaimod.network;

import io.netty.handler.codec.DecoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

public final class PayloadRegistrar {
    /**
     * Both acceptance predicates require an exact string match, so a client and a server with
     * different strings refuse each other's channel.
     */
    private static final String PROTOCOL_VERSION = "forge-1.20.1-4";
    private static final PayloadRegistrar INSTANCE = new PayloadRegistrar();

    /**
     * Separate maps keep the directions apart, so a type registered only through playToClient is
     * unknown to the server-bound decoder and dispatcher.
     */
    private final Map<ResourceLocation, Registration<?>> clientbound = new ConcurrentHashMap<>();
    private final Map<ResourceLocation, Registration<?>> serverbound = new ConcurrentHashMap<>();
    private final SimpleChannel channel;

    private PayloadRegistrar() {
        channel = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("spore_ai", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
        );
        channel.messageBuilder(Serverbound.class, 0, NetworkDirection.PLAY_TO_SERVER)
            .encoder((message, buffer) -> encode(serverbound, message.payload(), buffer))
            .decoder(buffer -> new Serverbound(decode(serverbound, buffer)))
            .consumerMainThread((message, context) -> {
                var forgeContext = context.get();
                // Server-bound messages with no sending player are ignored instead of dispatched.
                if (forgeContext.getSender() != null) {
                    dispatch(serverbound, message.payload(), forgeContext);
                }
            })
            .add();
        channel.messageBuilder(Clientbound.class, 1, NetworkDirection.PLAY_TO_CLIENT)
            .encoder((message, buffer) -> encode(clientbound, message.payload(), buffer))
            .decoder(buffer -> new Clientbound(decode(clientbound, buffer)))
            .consumerMainThread((message, context) -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> dispatch(clientbound, message.payload(), context.get())
            ))
            .add();
    }

    public static PayloadRegistrar get() {
        return INSTANCE;
    }

    public <T extends CustomPacketPayload> void playToServer(
        CustomPacketPayload.Type<T> type,
        StreamCodec<FriendlyByteBuf, T> codec,
        BiConsumer<T, PayloadContext> handler
    ) {
        register(serverbound, type, codec, handler);
    }

    public <T extends CustomPacketPayload> void playToClient(
        CustomPacketPayload.Type<T> type,
        StreamCodec<FriendlyByteBuf, T> codec,
        BiConsumer<T, PayloadContext> handler
    ) {
        register(clientbound, type, codec, handler);
    }

    public <T extends CustomPacketPayload> void playBidirectional(
        CustomPacketPayload.Type<T> type,
        StreamCodec<FriendlyByteBuf, T> codec,
        BiConsumer<T, PayloadContext> handler
    ) {
        playToServer(type, codec, handler);
        playToClient(type, codec, handler);
    }

    private static <T extends CustomPacketPayload> void register(
        Map<ResourceLocation, Registration<?>> entries,
        CustomPacketPayload.Type<T> type,
        StreamCodec<FriendlyByteBuf, T> codec,
        BiConsumer<T, PayloadContext> handler
    ) {
        // putIfAbsent makes a duplicate id fail instead of replacing the earlier registration.
        // playBidirectional may use one id twice because its two calls write to different maps.
        if (entries.putIfAbsent(type.id(), new Registration<>(codec, handler)) != null) {
            throw new IllegalStateException("Duplicate Spore AI payload: " + type.id());
        }
    }

    private static CustomPacketPayload decode(Map<ResourceLocation, Registration<?>> entries, FriendlyByteBuf buffer) {
        // This reads the id that encode writes first.
        var id = buffer.m_130281_();
        var registration = entries.get(id);
        if (registration == null) {
            throw new DecoderException("Unknown Spore AI payload for this direction: " + id);
        }

        // The decoded payload must match its id and consume the whole buffer
        var payload = registration.codec().decode(buffer);
        // For example, a codec that reads one field fewer than its writer wrote leaves bytes
        // unread, and the packet is rejected here.
        if (!id.equals(payload.type().id()) || buffer.isReadable()) {
            throw new DecoderException("Invalid Spore AI payload: " + id);
        }
        return payload;
    }

    private static void encode(
        Map<ResourceLocation, Registration<?>> entries,
        CustomPacketPayload payload,
        FriendlyByteBuf buffer
    ) {
        var registration = registration(entries, payload);
        // The id goes before the body because decode needs it to choose the codec.
        buffer.m_130085_(payload.type().id());
        registration.codec().encode(buffer, payload);
    }

    private static void dispatch(
        Map<ResourceLocation, Registration<?>> entries,
        CustomPacketPayload payload,
        NetworkEvent.Context context
    ) {
        // A new PayloadContext is built for each message around Forge's context.
        registration(entries, payload).handler().accept(payload, new PayloadContext(context));
    }

    @SuppressWarnings("unchecked")
    private static Registration<CustomPacketPayload> registration(
        Map<ResourceLocation, Registration<?>> entries,
        CustomPacketPayload payload
    ) {
        var registration = entries.get(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("Unregistered Spore AI payload for this direction: " + payload.type().id());
        }
        // The cast relies on register having stored each codec and handler under the id of its own
        // type.
        return (Registration<CustomPacketPayload>) registration;
    }

    /**
     * Both send methods only wrap the payload. The wrapper's encoder throws
     * IllegalArgumentException when the payload's type is not registered for that direction.
     */
    void sendToServer(CustomPacketPayload payload) {
        channel.sendToServer(new Serverbound(payload));
    }

    void sendTo(net.minecraftforge.network.PacketDistributor.PacketTarget target, CustomPacketPayload payload) {
        channel.send(target, new Clientbound(payload));
    }

    private record Registration<T extends CustomPacketPayload>(
        StreamCodec<FriendlyByteBuf, T> codec,
        BiConsumer<T, PayloadContext> handler
    ) {
    }

    /**
     * Each direction has its own wrapper class so the channel can tell message ids 0 and 1 apart.
     */
    private record Serverbound(CustomPacketPayload payload) {}

    private record Clientbound(CustomPacketPayload payload) {}
}
