// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.FMLPaths;

/** The model catalogue, read from the game's config/yes_steve_model/custom folder on each call. */
public final class o0OooO00ooo0OO000O0OoOoO {
    private static final String PACKED = ".ysm";

    private o0OooO00ooo0OO000O0OoOoO() {
    }

    /**
     * The models by id, sorted: each folder (id = its name) and each packed model file (id = its
     * name without ".ysm") in the custom folder; empty when the folder does not exist.
     */
    public static Map<String, Path> o0OOooo0o0OO00OoOOOo0o0O() {
        Map<String, Path> models = new TreeMap<>();
        Path custom = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom");
        if (!Files.isDirectory(custom)) {
            return models;
        }
        try (Stream<Path> entries = Files.list(custom)) {
            entries.forEach(entry -> {
                String name = entry.getFileName().toString();
                if (Files.isDirectory(entry)) {
                    models.put(name, entry);
                } else if (name.endsWith(PACKED) && name.length() > PACKED.length()) {
                    models.put(name.substring(0, name.length() - PACKED.length()), entry);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return models;
    }
}
