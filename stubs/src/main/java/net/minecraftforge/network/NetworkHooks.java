// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.LogicalSide;
import standin.Network;

public class NetworkHooks {
    private static final Map<ServerPlayer, Integer> CONTAINER_COUNTERS = new WeakHashMap<>();

    private NetworkHooks() {
    }

    /**
     * Opens the provider's menu for the player on the server, then on the player's client (next
     * client tick) builds the client menu from the menu type's factory with the extra data and shows
     * the screen registered for that type; the server menu's contents and their changes then reach
     * the client menu of the same id (the container packets).
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) {
            return;
        }
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        int containerId = nextContainerId(player);
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        byte[] bytes;
        try {
            extraDataWriter.accept(extraData);
            bytes = new byte[extraData.readableBytes()];
            extraData.readBytes(bytes);
        } finally {
            extraData.release();
        }
        AbstractContainerMenu menu = provider.m_7208_(containerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        player.f_36096_ = menu;
        MenuType<?> type = menu.m_6772_();
        Component title = provider.m_5446_();
        if (Network.hasClient(player)) {
            Network.enqueue(LogicalSide.CLIENT, () -> openOnClient(type, containerId, title, bytes));
            menu.m_150416_(new ClientMenuSync());
        }
    }

    private static synchronized int nextContainerId(ServerPlayer player) {
        int next = CONTAINER_COUNTERS.getOrDefault(player, 0) % 100 + 1;
        CONTAINER_COUNTERS.put(player, next);
        return next;
    }

    private static <T extends AbstractContainerMenu> void openOnClient(MenuType<T> type, int containerId, Component title,
            byte[] bytes) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        Inventory inventory = minecraft.f_91074_.m_150109_();
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        try {
            T menu = type.constructor() instanceof IContainerFactory<T> factory
                    ? factory.create(containerId, inventory, data)
                    : type.m_39985_(containerId, inventory);
            MenuScreens.open(type, menu, minecraft, title);
        } finally {
            data.release();
        }
    }

    /** Sets each slot's stack and the carried stack on the client's open menu with the server menu's id. */
    private static final class ClientMenuSync implements ContainerSynchronizer {
        @Override
        public void m_142589_(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried) {
            for (int i = 0; i < items.size(); i++) {
                m_142074_(menu, i, items.get(i));
            }
            m_142529_(menu, carried);
        }

        @Override
        public void m_142074_(AbstractContainerMenu menu, int slot, ItemStack stack) {
            onClient(menu, client -> client.m_182406_(slot, 0, stack));
        }

        @Override
        public void m_142529_(AbstractContainerMenu menu, ItemStack carried) {
            onClient(menu, client -> client.m_142503_(carried));
        }

        private static void onClient(AbstractContainerMenu menu, Consumer<AbstractContainerMenu> action) {
            int containerId = menu.f_38840_;
            Network.enqueue(LogicalSide.CLIENT, () -> {
                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                if (player != null && player.f_36096_.f_38840_ == containerId) {
                    action.accept(player.f_36096_);
                }
            });
        }
    }
}
