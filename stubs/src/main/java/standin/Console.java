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

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * A line console for a started host: "/..." runs a command, "tick [n]" advances n ticks (1 by
 * default), "gametest" runs the game tests, "restart" quits the world and opens it again; a player's own actions: "interact", "attack", "use",
 * "break", "sneak", "move", "slot", "menu", "respawn"; other players: "login", "logout", "as"; "key ...", "screen",
 * "click ...", "type ...", "config ...", "ponder ...", "creative ...", "draw" go to the client; anything else is chat. Lines act as Dev
 * unless "as" names another player. After each line, the messages each player received are printed
 * (another player's with its name in front).
 */
public final class Console {
    private Console() {
    }

    public static void run(Host host, InputStream in, PrintStream out) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                handle(host, host.player(), line.strip(), out);
                printReceived(host, out);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** One console line acted by the player (Dev for a typed line). */
    public static void handle(Host host, ServerPlayer actor, String line, PrintStream out) {
        if (line.isEmpty()) {
            return;
        }
        String word = line.split(" ", 2)[0];
        String rest = line.substring(word.length()).strip();
        try {
            if (line.startsWith("/")) {
                host.command(actor, line);
            } else if (word.equals("tick")) {
                tick(host, rest, out);
            } else if (line.equals("gametest")) {
                GameTestRunner.run(host, out);
            } else if (line.equals("restart")) {
                host.restart();
                out.println("Dev quit the world and opened it again.");
            } else if (word.equals("as") && rest.contains(" ")) {
                ServerPlayer other = host.player(rest.split(" ", 2)[0]);
                if (other == null) {
                    out.println("No player named " + rest.split(" ", 2)[0] + " is online.");
                } else {
                    handle(host, other, rest.split(" ", 2)[1].strip(), out);
                }
            } else if (word.equals("login") && !rest.isEmpty()) {
                out.println(host.login(rest) != null ? rest + " joined the game." : rest + " is already online.");
            } else if (word.equals("logout") && !rest.isEmpty()) {
                ServerPlayer leaving = host.player(rest);
                out.println(leaving == null ? "No player named " + rest + " is online."
                        : host.logout(leaving) ? rest + " left the game." : rest + " leaves only with the game.");
            } else if (!act(host, actor, word, rest, out)) {
                if (isClientLine(word)) {
                    if (actor != host.player()) {
                        out.println("Only Dev has a client here.");
                    } else if (!ClientHost.handleConsole(line, out)) {
                        out.println("The client did not take: " + line);
                    }
                } else {
                    host.chat(actor, line);
                }
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
            e.printStackTrace(out);
        }
    }

    /** A player's own action line; false when the line is not one. */
    private static boolean act(Host host, ServerPlayer actor, String word, String rest, PrintStream out) {
        String name = actor.getGameProfile().getName();
        switch (word) {
            case "sneak" -> {
                boolean down = rest.isEmpty() ? !actor.m_6144_() : rest.equals("on");
                PlayerActions.sneak(actor, down);
                out.println(name + (down ? " sneaks." : " stands up."));
            }
            case "move" -> {
                String[] parts = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                boolean jump = parts.length > 0 && parts[parts.length - 1].equals("jump");
                int numbers = parts.length - (jump ? 1 : 0);
                try {
                    float forward = numbers > 0 ? Float.parseFloat(parts[0]) : 0.0F;
                    float strafe = numbers > 1 ? Float.parseFloat(parts[1]) : 0.0F;
                    if (numbers > 2) {
                        throw new NumberFormatException();
                    }
                    PlayerActions.move(actor, forward, strafe, jump);
                    out.println(name + " holds forward " + actor.f_20902_ + ", strafe " + actor.f_20900_
                            + (jump ? ", jump." : "."));
                } catch (NumberFormatException e) {
                    out.println("Usage: move [forward] [strafe] [jump]");
                }
            }
            case "interact", "attack" -> {
                String[] problem = new String[1];
                Entity target = PlayerActions.find(actor, rest, problem);
                if (target == null) {
                    out.println(problem[0]);
                } else if (word.equals("interact")) {
                    out.println(name + " right-clicked " + describe(target) + ": " + PlayerActions.interact(actor, target));
                } else {
                    PlayerActions.attack(actor, target);
                    out.println(name + " attacked " + describe(target)
                            + (target instanceof LivingEntity living ? ", health now " + living.m_21223_() : "") + ".");
                }
            }
            case "use" -> {
                if (rest.isEmpty()) {
                    out.println(name + " used " + actor.m_21205_().m_41786_().getString() + ": " + PlayerActions.useItem(actor));
                } else {
                    BlockPos pos = blockPos(actor, rest, out);
                    if (pos != null) {
                        out.println(name + " right-clicked " + block(actor, pos) + ": " + PlayerActions.useOn(actor, pos));
                    }
                }
            }
            case "break" -> {
                BlockPos pos = blockPos(actor, rest, out);
                if (pos != null) {
                    String block = block(actor, pos);
                    out.println(PlayerActions.breakBlock(actor, pos) ? name + " broke " + block + "." : block + " stays.");
                }
            }
            case "slot" -> {
                int slot = rest.matches("[1-9]") ? Integer.parseInt(rest) - 1 : -1;
                if (slot < 0) {
                    out.println("Usage: slot <1-9>");
                } else {
                    actor.m_150109_().f_35977_ = slot;
                    out.println(name + " holds " + actor.m_21205_().m_41786_().getString() + ".");
                }
            }
            case "menu" -> {
                String[] words = rest.split(" ");
                if (!words[0].matches("\\d+") || !PlayerActions.clickSlot(actor, Integer.parseInt(words[0]),
                        words.length > 1 ? words[1] : "")) {
                    out.println("Usage: menu <slot of the open menu, 0-" + (actor.f_36096_.f_38839_.size() - 1) + "> [right|shift]");
                } else {
                    out.println(name + " clicked slot " + words[0] + ": it holds "
                            + stack(actor.f_36096_.m_38853_(Integer.parseInt(words[0])).m_7993_())
                            + ", the cursor " + stack(actor.f_36096_.m_142621_()) + ".");
                }
            }
            case "respawn" -> {
                if (actor.m_6084_()) {
                    out.println(name + " is alive.");
                } else {
                    host.respawn(actor);
                    out.println(name + " respawned.");
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static BlockPos blockPos(ServerPlayer actor, String text, PrintStream out) {
        try {
            return BlockPosArgument.m_118239_().parse(new StringReader(text)).getBlockPos(actor.m_20203_());
        } catch (CommandSyntaxException e) {
            out.println("Usage: x y z (numbers or ~ offsets): " + e.getMessage());
            return null;
        }
    }

    private static String block(ServerPlayer actor, BlockPos pos) {
        return BuiltInRegistries.BLOCK.m_7981_(actor.m_9236_().m_8055_(pos).m_60734_()) + " at "
                + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }

    private static String stack(ItemStack stack) {
        return stack.m_41619_() ? "nothing" : stack.m_41613_() + " " + stack.m_41786_().getString();
    }

    private static String describe(Entity entity) {
        return entity.m_5446_().getString() + " (" + BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()) + " "
                + entity.m_20148_() + ")";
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

    private static boolean isClientLine(String word) {
        return List.of("screen", "key", "click", "type", "config", "ponder", "creative", "draw").contains(word);
    }

    private static void printReceived(Host host, PrintStream out) {
        for (ServerPlayer player : host.server().m_6846_().m_11314_()) {
            String prefix = player == host.player() ? "" : "[" + player.getGameProfile().getName() + "] ";
            List<Component> received = player.receivedMessages();
            for (Component message : List.copyOf(received)) {
                out.println(prefix + message.getString());
            }
            received.clear();
        }
    }
}
