// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import standin.Network;

/**
 * A channel of indexed messages. Sending encodes the message (index byte, then the encoder's
 * bytes) into a FriendlyByteBuf; the receiving side decodes it from those bytes and runs the
 * handler with a NetworkEvent.Context. The server side is the running server; the client side is
 * Minecraft.getInstance(), whose player is the receiver of the server player with the same UUID.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private final ResourceLocation name;
    private final boolean versionAccepted;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, boolean versionAccepted) {
        this.name = name;
        this.versionAccepted = versionAccepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    /** Client to server: the sender is the server player of the client's player. */
    public <M> void sendToServer(M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (local == null || server == null) {
            throw new IllegalStateException("Cannot send to the server: not connected");
        }
        ServerPlayer sender = server.m_6846_().m_11259_(local.m_20148_());
        if (sender == null) {
            throw new IllegalStateException("Cannot send to the server: the client's player is not on the server");
        }
        deliver(message, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    /** Server to the target's players; only a player with a client here receives it. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (Network.hasClient(player)) {
                // Each listed player with a client here causes one delivery to this JVM's single
                // client, with no per-player addressing and a null sender; real Forge writes the
                // packet to that player's own connection.
                deliver(message, NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    private <M> void deliver(M message, NetworkDirection direction, ServerPlayer sender) {
        // A version mismatch shows up here as an exception at send time; real Forge instead
        // refuses the connection during login when a channel's versions are not accepted.
        if (!versionAccepted) {
            throw new IllegalStateException("Channel " + name + " was refused: protocol versions do not match");
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // Encoding, decoding and the consumer call all run at once on the sending thread; real
            // Forge decodes on the receiver's network thread after the packet crosses the
            // connection.
            encode(message, buffer);
            Message<?> received = byIndex.get((int) buffer.readUnsignedByte());
            if (received == null || received.direction != direction) {
                LOGGER.error("Received invalid message on channel {} for direction {}", name, direction);
                return;
            }
            received.receive(buffer, new NetworkEvent.Context(direction, sender));
        } finally {
            buffer.release();
        }
    }

    @SuppressWarnings("unchecked")
    private <M> void encode(M message, FriendlyByteBuf buffer) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " for channel " + name);
        }
        buffer.writeByte(registered.index);
        registered.encoder.accept(message, buffer);
    }

    private <M> void add(Message<M> message) {
        if (byIndex.putIfAbsent(message.index, message) != null) {
            throw new IllegalStateException("Duplicate message index " + message.index + " on channel " + name);
        }
        if (byType.putIfAbsent(message.type, message) != null) {
            byIndex.remove(message.index);
            throw new IllegalStateException("Duplicate message type " + message.type.getName() + " on channel " + name);
        }
    }

    private record Message<M>(Class<M> type, int index, NetworkDirection direction,
            BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
            BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        void receive(FriendlyByteBuf buffer, NetworkEvent.Context context) {
            M decoded = decoder.apply(buffer);
            consumer.accept(decoded, () -> context);
        }
    }

    /** Builds one message kind: encoder, decoder and handler, then {@link #add()}. */
    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            if (index < 0 || index > 255) {
                throw new IllegalArgumentException("Message index out of range: " + index);
            }
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs from the receiving side's work queue (its next tick), then the packet is handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (encoder == null || decoder == null || consumer == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs an encoder, a decoder and a consumer");
            }
            channel.add(new Message<>(type, index, direction, encoder, decoder, consumer));
        }
    }
}
