/*
 * Declares the mod's one creative tab through a DeferredRegister that register attaches to the mod
 * bus. The lambda passed to m_257501_ lists the hive totem and the mind storage module first, then
 * each supplier added through addCompatibilityItem, in insertion order. Suppliers are resolved
 * only when that lambda runs, so they can point at items registered elsewhere.
 */
package com.sx.sporeaimod.creative;

import com.sx.sporeaimod.Sporeai;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class SporeAICreativeTabs {
    private static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "spore_ai");
    /**
     * LinkedHashSet keeps the order items were added and ignores the same supplier object added
     * twice.
     */
    private static final Set<Supplier<? extends ItemLike>> COMPATIBILITY_ITEMS = new LinkedHashSet<>();

    public static final RegistryObject<CreativeModeTab> SPORE_AI =
            CREATIVE_MODE_TABS.register("spore_ai", () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.spore_ai"))
                    .m_257737_(() -> new ItemStack(Sporeai.HIVE_TOTEM.get()))
                    .m_257501_((parameters, output) -> {
                        output.m_246326_(Sporeai.HIVE_TOTEM.get());
                        output.m_246326_(Sporeai.MIND_STORAGE_MODULE.get());
                        COMPATIBILITY_ITEMS.forEach(item -> output.m_246326_(item.get()));
                    })
                    .m_257652_());

    private SporeAICreativeTabs() {}

    public static void register(IEventBus modEventBus) {
        CREATIVE_MODE_TABS.register(modEventBus);
    }

    /**
     * An item is listed only if it is added before the content lambda runs.
     */
    public static synchronized void addCompatibilityItem(Supplier<? extends ItemLike> item) {
        COMPATIBILITY_ITEMS.add(item);
    }
}
