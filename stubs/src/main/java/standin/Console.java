// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * A line console for a started host: "/..." runs a command as Dev, "tick [n]" advances n ticks (1 by
 * default), "gametest" runs the game tests, "key ...", "screen", "click ...", "type ..." go to the client,
 * anything else is chat. After each line, the messages Dev received are printed.
 */
public final class Console {
    private Console() {
    }

    public static void run(Host host, InputStream in, PrintStream out) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                handle(host, line.strip(), out);
                printReceived(host, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(Host host, String line, PrintStream out) {
        if (line.isEmpty()) {
            return;
        }
        try {
            if (line.startsWith("/")) {
                host.command(line);
            } else if (line.equals("tick") || line.startsWith("tick ")) {
                tick(host, line.substring(4).strip(), out);
            } else if (line.equals("gametest")) {
                GameTestRunner.run(host, out);
            } else if (isClientLine(line)) {
                if (!ClientHost.handleConsole(line, out)) {
                    out.println("The client did not take: " + line);
                }
            } else {
                host.chat(line);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
            e.printStackTrace(out);
        }
    }

    private static void tick(Host host, String count, PrintStream out) {
        int n;
        try {
            n = count.isEmpty() ? 1 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            out.println("Usage: tick [n]");
            return;
        }
        host.tick(Math.max(0, n));
        out.println("Ticked " + n + " (tick " + host.server().m_129921_() + ")");
    }

    private static boolean isClientLine(String line) {
        return line.equals("screen") || line.startsWith("key ") || line.startsWith("click ") || line.startsWith("type ");
    }

    private static void printReceived(Host host, PrintStream out) {
        List<Component> received = host.player().receivedMessages();
        for (Component message : List.copyOf(received)) {
            out.println(message.getString());
        }
        received.clear();
    }
}
