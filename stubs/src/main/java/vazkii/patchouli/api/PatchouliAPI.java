// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package vazkii.patchouli.api;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Patchouli's API entry point. */
public class PatchouliAPI {
    private static final IPatchouliAPI INSTANCE = new BookApi();

    private PatchouliAPI() {
    }

    public static IPatchouliAPI get() {
        return INSTANCE;
    }

    public interface IPatchouliAPI {
        /** A guide book item stack naming the book in its "patchouli:book" tag. */
        ItemStack getBookStack(ResourceLocation book);
    }

    private static final class BookApi implements IPatchouliAPI {
        @Override
        public ItemStack getBookStack(ResourceLocation book) {
            ItemStack stack = new ItemStack(BookItem.GUIDE_BOOK);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("patchouli:book", book.toString());
            stack.m_41751_(tag);
            return stack;
        }
    }

    /** Patchouli's book item, registered as patchouli:guide_book when first needed. */
    private static final class BookItem {
        static final Item GUIDE_BOOK = Registry.register(BuiltInRegistries.ITEM,
                new ResourceLocation("patchouli", "guide_book"), new Item(new Item.Properties()));
    }
}
