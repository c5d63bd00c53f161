// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three coordinates, each absolute ("12") or relative to the source ("~", "~-3"). */
public final class WorldCoordinates implements Coordinates {
    private record Coordinate(boolean relative, double value) {
        double get(double base) {
            return relative ? base + value : value;
        }
    }

    private final Coordinate x;
    private final Coordinate y;
    private final Coordinate z;

    private WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 base = source.getPosition();
        return new Vec3(x.get(base.f_82479_), y.get(base.f_82480_), z.get(base.f_82481_));
    }

    /** Block coordinates: absolute ones must be integers. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = parse(reader, true, false);
        expectSpace(reader, start);
        Coordinate y = parse(reader, true, false);
        expectSpace(reader, start);
        Coordinate z = parse(reader, true, false);
        return new WorldCoordinates(x, y, z);
    }

    /** Exact coordinates; an absolute integer x or z is moved to the block centre when centerCorrect. */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        Coordinate x = parse(reader, false, centerCorrect);
        expectSpace(reader, start);
        Coordinate y = parse(reader, false, false);
        expectSpace(reader, start);
        Coordinate z = parse(reader, false, centerCorrect);
        return new WorldCoordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Incomplete (expected 3 coordinates)", reader);
        }
        reader.skip();
    }

    private static Coordinate parse(StringReader reader, boolean integer, boolean centerCorrect)
            throws CommandSyntaxException {
        // BlockPosArgument and Vec3Argument in this stub pass all input straight here, so "^ ^ ^"
        // fails with this error. Minecraft's argument types parse input that starts with ^ as
        // local coordinates instead.
        if (reader.canRead() && reader.peek() == '^') {
            throw CommandSyntaxException.create("Cannot mix world & local coordinates (everything must either use ^ or not)", reader);
        }
        if (!reader.canRead()) {
            throw CommandSyntaxException.create(integer ? "Expected integer" : "Expected double", reader);
        }
        if (reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new Coordinate(true, offset);
        }
        int start = reader.getCursor();
        if (integer) {
            return new Coordinate(false, reader.readInt());
        }
        double value = reader.readDouble();
        String text = reader.getString().substring(start, reader.getCursor());
        return new Coordinate(false, centerCorrect && !text.contains(".") ? value + 0.5 : value);
    }
}
