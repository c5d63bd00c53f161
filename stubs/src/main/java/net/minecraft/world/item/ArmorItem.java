// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.item;

/** A piece of armour worn in the slot of its type. */
public class ArmorItem extends Item {
    private final ArmorItem.Type type;

    public ArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public ArmorItem.Type m_266204_() {
        return type;
    }

    public static enum Type {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS;
    }
}
