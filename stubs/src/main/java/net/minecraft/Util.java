// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft;

import com.mojang.logging.LogUtils;
import java.io.File;
import java.net.URI;
import java.util.Locale;
import org.slf4j.Logger;

public class Util {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** getMillis: a monotonic clock in milliseconds. */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** getPlatform */
    public static OS m_137581_() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("solaris") || name.contains("sunos")) return OS.SOLARIS;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /**
     * The platform. The stand-in has no desktop to hand files and links to, so opening one is
     * logged (and can be read from the log) instead of launching a program.
     */
    public static enum OS {
        LINUX,
        SOLARIS,
        WINDOWS,
        OSX,
        UNKNOWN;

        /** openFile */
        public void m_137644_(File file) {
            LOGGER.info("Open file: {}", file.getAbsolutePath());
        }

        /** openUri */
        public void m_137648_(URI uri) {
            LOGGER.info("Open link: {}", uri);
        }
    }
}
