// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** The server's command dispatcher, with the vanilla commands help and summon registered. */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerHelp();
        registerSummon();
    }

    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return m_82127_(name);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return m_82129_(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** performPrefixedCommand: runs a command line (leading '/' optional); 0 when it failed. */
    public int m_230957_(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    /** Runs a parsed line; errors are sent to the source as failures. */
    private int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            return dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                source.m_81352_(Component.m_237113_((cursor > 10 ? "..." : "")
                        + e.getInput().substring(Math.max(0, cursor - 10)) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            System.err.println("Command exception: /" + command);
            e.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }

    private void registerHelp() {
        dispatcher.register(m_82127_("help")
                .executes(context -> {
                    Map<CommandNode<CommandSourceStack>, String> usage =
                            dispatcher.getSmartUsage(dispatcher.getRoot(), context.getSource());
                    for (String line : usage.values()) {
                        context.getSource().m_288197_(() -> Component.m_237113_("/" + line), false);
                    }
                    return usage.size();
                })
                .then(m_82129_("command", StringArgumentType.greedyString()).executes(context -> {
                    String input = StringArgumentType.getString(context, "command");
                    ParseResults<CommandSourceStack> parse = dispatcher.parse(input, context.getSource());
                    List<CommandNode<CommandSourceStack>> nodes = parse.getContext().getNodes();
                    if (nodes.isEmpty()) {
                        throw new CommandSyntaxException("Unknown command or insufficient permissions");
                    }
                    CommandNode<CommandSourceStack> last = nodes.get(nodes.size() - 1);
                    String read = input.substring(0, parse.getReader().getCursor()).trim();
                    Map<CommandNode<CommandSourceStack>, String> usage = dispatcher.getSmartUsage(last, context.getSource());
                    if (last.getCommand() != null || usage.isEmpty()) {
                        context.getSource().m_288197_(() -> Component.m_237113_("/" + read), false);
                    }
                    for (String line : usage.values()) {
                        context.getSource().m_288197_(() -> Component.m_237113_("/" + read + " " + line), false);
                    }
                    return usage.size();
                })));
    }

    private void registerSummon() {
        dispatcher.register(m_82127_("summon")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("entity", new EntityIdArgument())
                        .executes(context -> summon(context, context.getSource().getPosition()))
                        .then(m_82129_("pos", Vec3Argument.vec3())
                                .executes(context -> summon(context, Vec3Argument.getVec3(context, "pos"))))));
    }

    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = context.getArgument("entity", ResourceLocation.class);
        if (!BuiltInRegistries.f_256780_.m_7804_(id)) {
            throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
        }
        ServerLevel level = source.m_81372_();
        Entity entity = BuiltInRegistries.f_256780_.m_7745_(id).m_20615_(level);
        if (entity == null) {
            throw new CommandSyntaxException("Unable to summon entity");
        }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (!level.m_7967_(entity)) {
            throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        }
        source.m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_5446_().getString()), true);
        return 1;
    }

    /** A registry id such as spore:proto (namespace optional). */
    private static final class EntityIdArgument implements ArgumentType<ResourceLocation> {
        @Override
        public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
            int start = reader.getCursor();
            while (reader.canRead() && isIdChar(reader.peek())) {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            ResourceLocation id = text.isEmpty() || text.indexOf(':') != text.lastIndexOf(':') ? null
                    : ResourceLocation.m_135820_(text);
            if (id == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Invalid ID", reader);
            }
            return id;
        }

        private static boolean isIdChar(char c) {
            return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':'
                    || c == '/';
        }
    }
}
