// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Holds the command tree, parses command lines against it and runs the command reached. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> build = command.build();
        root.addChild(build);
        return build;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
            }
            throw CommandSyntaxException.create("Incorrect argument for command", reader);
        }
        // Only the command of the node reached runs, with one context; unlike brigadier's execute,
        // redirects and forks are not followed and no result consumer is told the outcome.
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
        }
        return command.run(parse.getContext().build());
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = original.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                // A RuntimeException from the child's parse is not caught here and escapes the
                // whole parse, whereas brigadier turns it into a syntax error for that child and
                // goes on to the next one.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.create(
                            "Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Collections.emptyMap()));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort(Comparator.<ParseResults<S>>comparingInt(p -> p.getReader().canRead() ? 1 : 0)
                    .thenComparingInt(p -> p.getExceptions().isEmpty() ? 0 : 1));
            return potentials.get(0);
        }
        return new ParseResults<>(contextSoFar, original, errors);
    }

    /** One usage line per child of node the source may use, e.g. "sporeai (affection|reset|...)". */
    public Map<CommandNode<S>, String> getSmartUsage(CommandNode<S> node, S source) {
        Map<CommandNode<S>, String> result = new LinkedHashMap<>();
        boolean optional = node.getCommand() != null;
        for (CommandNode<S> child : node.getChildren()) {
            String usage = getSmartUsage(child, source, optional, false);
            if (usage != null) {
                result.put(child, usage);
            }
        }
        return result;
    }

    private String getSmartUsage(CommandNode<S> node, S source, boolean optional, boolean deep) {
        if (!node.canUse(source)) {
            return null;
        }
        String self = optional ? "[" + node.getUsageText() + "]" : node.getUsageText();
        if (deep) {
            return self;
        }
        boolean childOptional = node.getCommand() != null;
        List<CommandNode<S>> children = node.getChildren().stream().filter(c -> c.canUse(source)).toList();
        if (children.size() == 1) {
            String usage = getSmartUsage(children.get(0), source, childOptional, childOptional);
            if (usage != null) {
                return self + " " + usage;
            }
        } else if (children.size() > 1) {
            Set<String> childUsage = new LinkedHashSet<>();
            for (CommandNode<S> child : children) {
                String usage = getSmartUsage(child, source, childOptional, true);
                if (usage != null) {
                    childUsage.add(usage);
                }
            }
            if (childUsage.size() == 1) {
                String usage = childUsage.iterator().next();
                return self + " " + (childOptional ? "[" + usage + "]" : usage);
            }
            StringBuilder builder = new StringBuilder(childOptional ? "[" : "(");
            for (int i = 0; i < children.size(); i++) {
                builder.append(i > 0 ? "|" : "").append(children.get(i).getUsageText());
            }
            return self + " " + builder.append(childOptional ? "]" : ")");
        }
        return self;
    }
}
