// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block state as /setblock reads it: a registered block id, then optionally
 * {@code [property=value,...]}; the properties not named keep the block's default.
 */
public final class BlockStateArgument implements ArgumentType<BlockState> {
    @Override
    public BlockState parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = read(reader, "[ ");
        ResourceLocation id = text.isEmpty() ? null : ResourceLocation.m_135820_(text);
        if (id == null || !BuiltInRegistries.BLOCK.m_7804_(id)) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Unknown block '" + text + "'", reader);
        }
        Block block = BuiltInRegistries.BLOCK.m_7745_(id);
        BlockState state = block.m_49966_();
        if (!reader.canRead() || reader.peek() != '[') {
            return state;
        }
        // The game also reads block NBT in {...} after the properties, which this stub does not.
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            // Spaces inside the brackets are not skipped, so [facing = north] fails here where the
            // game accepts it.
            String name = read(reader, "=");
            reader.expect('=');
            String value = read(reader, ",]");
            Property<?> property = block.m_49965_().m_61081_(name);
            if (property == null) {
                throw CommandSyntaxException.create("Block " + id + " has no property '" + name + "'", reader);
            }
            // Naming a property twice is not rejected; the later value wins, whereas the game
            // reports a property set more than once.
            state = with(state, property, value, reader);
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            }
        }
        reader.expect(']');
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value,
                                                             StringReader reader) throws CommandSyntaxException {
        Optional<T> parsed = property.m_6215_(value);
        if (parsed.isEmpty()) {
            throw CommandSyntaxException.create("Property " + property.m_61708_() + " can't be '" + value + "'", reader);
        }
        return state.m_61124_(property, parsed.get());
    }

    /** The text up to (not including) any of the stop characters or the end. */
    private static String read(StringReader reader, String stops) {
        int start = reader.getCursor();
        while (reader.canRead() && stops.indexOf(reader.peek()) < 0) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
