// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.advancements.Advancement;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The server's command dispatcher, with the vanilla commands help, summon, give, kill, setblock, tp,
 * advancement (grant ... only) and attribute (... base set) registered; all but help need permission level 2.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        registerHelp();
        registerSummon();
        registerGive();
        registerKill();
        registerSetblock();
        registerTp();
        registerAdvancement();
        registerAttribute();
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
                .then(m_82129_("entity", new IdArgument())
                        .executes(context -> summon(context, context.getSource().getPosition(), null))
                        .then(m_82129_("pos", Vec3Argument.vec3())
                                .executes(context -> summon(context, Vec3Argument.getVec3(context, "pos"), null))
                                .then(m_82129_("nbt", new NbtArgument())
                                        .executes(context -> summon(context, Vec3Argument.getVec3(context, "pos"),
                                                context.getArgument("nbt", CompoundTag.class)))))));
    }

    /** The entity, loaded from the NBT (its Tags, ForgeData, CustomName ...) unless that is null, at pos. */
    private static int summon(CommandContext<CommandSourceStack> context, Vec3 pos, CompoundTag nbt)
            throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        ResourceLocation id = context.getArgument("entity", ResourceLocation.class);
        // Unlike the game's summon, no finalizeSpawn runs when no NBT is given, passengers listed
        // in the NBT are not spawned, and the position is not checked against the level's
        // spawnable bounds.
        if (!BuiltInRegistries.f_256780_.m_7804_(id)) {
            throw new CommandSyntaxException("Can't find element '" + id + "' of type 'minecraft:entity_type'");
        }
        ServerLevel level = source.m_81372_();
        Entity entity = BuiltInRegistries.f_256780_.m_7745_(id).m_20615_(level);
        if (entity == null) {
            throw new CommandSyntaxException("Unable to summon entity");
        }
        if (nbt != null) {
            entity.m_20258_(nbt);
        }
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (!level.m_7967_(entity)) {
            throw new CommandSyntaxException("Unable to summon entity due to duplicate UUIDs");
        }
        source.m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_5446_().getString()), true);
        return 1;
    }

    /** give targets item [count]: the stack goes into each inventory, what does not fit is dropped. */
    private void registerGive() {
        dispatcher.register(m_82127_("give")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("targets", new TargetsArgument())
                        .then(m_82129_("item", new IdArgument())
                                .executes(context -> give(context, 1))
                                .then(m_82129_("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(context -> give(context, IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        Item item = BuiltInRegistries.ITEM.m_7745_(registered(context, "item", BuiltInRegistries.ITEM, "minecraft:item"));
        List<ServerPlayer> players = players(context);
        for (ServerPlayer player : players) {
            for (int left = count; left > 0; ) {
                int size = Math.min(left, item.m_41459_());
                left -= size;
                ItemStack stack = new ItemStack(item, size);
                player.m_150109_().m_36054_(stack);
                if (!stack.m_41619_()) {
                    player.drop(stack, false);
                }
            }
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Gave " + count + " [" + new ItemStack(item).m_41786_().getString()
                + "] to " + names(players)), true);
        return players.size();
    }

    /** kill [targets]: each target is killed (/kill passes invulnerability); the source itself without targets. */
    private void registerKill() {
        dispatcher.register(m_82127_("kill")
                .requires(source -> source.m_6761_(2))
                .executes(context -> kill(context.getSource(), List.of(context.getSource().m_81375_())))
                .then(m_82129_("targets", new TargetsArgument())
                        .executes(context -> kill(context.getSource(), entities(context)))));
    }

    private static int kill(CommandSourceStack source, List<? extends Entity> targets) {
        for (Entity target : targets) {
            target.m_6074_();
        }
        source.m_288197_(() -> Component.m_237113_("Killed " + names(targets)), true);
        return targets.size();
    }

    /** setblock pos block[properties]: that state (by default the block's default state) is set, its block entity with it. */
    private void registerSetblock() {
        // Unlike the game's setblock, no destroy, keep or replace mode and no block NBT are read,
        // and the position is not checked for being loaded.
        dispatcher.register(m_82127_("setblock")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("pos", BlockPosArgument.m_118239_())
                        .then(m_82129_("block", new BlockStateArgument()).executes(context -> {
                            BlockState state = context.getArgument("block", BlockState.class);
                            BlockPos pos = BlockPosArgument.m_264582_(context, "pos");
                            if (!context.getSource().m_81372_().m_7731_(pos, state, 3)) {
                                throw new CommandSyntaxException("Could not set the block");
                            }
                            context.getSource().m_288197_(() -> Component.m_237113_("Changed the block at "
                                    + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
                            return 1;
                        }))));
    }

    /** tp pos | tp destination | tp targets pos | tp targets destination: within the destination's level. */
    private void registerTp() {
        dispatcher.register(m_82127_("tp")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("location", Vec3Argument.vec3())
                        .executes(context -> teleport(context.getSource(), List.of(context.getSource().m_81375_()),
                                context.getSource().m_81372_(), Vec3Argument.getVec3(context, "location"))))
                .then(m_82129_("targets", new TargetsArgument())
                        .executes(context -> {
                            Entity destination = EntityArgument.getEntity(context, "targets");
                            return teleport(context.getSource(), List.of(context.getSource().m_81375_()),
                                    (ServerLevel) destination.m_9236_(), destination.m_20182_());
                        })
                        .then(m_82129_("location", Vec3Argument.vec3())
                                .executes(context -> teleport(context.getSource(), entities(context),
                                        context.getSource().m_81372_(), Vec3Argument.getVec3(context, "location"))))
                        .then(m_82129_("destination", EntityArgument.entity())
                                .executes(context -> {
                                    Entity destination = EntityArgument.getEntity(context, "destination");
                                    return teleport(context.getSource(), entities(context),
                                            (ServerLevel) destination.m_9236_(), destination.m_20182_());
                                }))));
    }

    private static int teleport(CommandSourceStack source, List<? extends Entity> targets, ServerLevel level, Vec3 to) {
        for (Entity target : targets) {
            // The relative set is always empty, whereas the game's tp passes the axes written with
            // ~ here; the game's facing and rotation forms of tp are also absent.
            target.m_264318_(level, to.f_82479_, to.f_82480_, to.f_82481_, Set.of(), target.m_146908_(), target.m_146909_());
        }
        source.m_288197_(() -> Component.m_237113_("Teleported " + names(targets) + " to "
                + String.format(Locale.ROOT, "%.2f, %.2f, %.2f", to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return targets.size();
    }

    /** advancement grant targets only advancement [criterion]: awards each (or the one) criterion. */
    private void registerAdvancement() {
        dispatcher.register(m_82127_("advancement")
                .requires(source -> source.m_6761_(2))
                .then(m_82127_("grant").then(m_82129_("targets", new TargetsArgument()).then(m_82127_("only")
                        .then(m_82129_("advancement", new IdArgument())
                                .executes(context -> grant(context, null))
                                .then(m_82129_("criterion", StringArgumentType.greedyString())
                                        .executes(context -> grant(context, StringArgumentType.getString(context, "criterion")))))))));
    }

    private static int grant(CommandContext<CommandSourceStack> context, String criterion) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument("advancement", ResourceLocation.class);
        Advancement advancement = context.getSource().m_81377_().m_129889_().m_136041_(id);
        if (advancement == null) {
            throw new CommandSyntaxException("Unknown advancement: " + id);
        }
        if (criterion != null && !advancement.criteriaNames().contains(criterion)) {
            throw new CommandSyntaxException("Advancement '" + id + "' does not contain the criterion '" + criterion + "'");
        }
        int awarded = 0;
        List<ServerPlayer> players = players(context);
        for (ServerPlayer player : players) {
            for (String name : criterion != null ? Set.of(criterion) : advancement.criteriaNames()) {
                if (player.m_8960_().m_135988_(advancement, name)) {
                    awarded++;
                }
            }
        }
        if (awarded == 0) {
            throw new CommandSyntaxException("Couldn't grant advancement " + id + " to " + names(players) + " as they already have it");
        }
        context.getSource().m_288197_(() -> Component.m_237113_("Granted the advancement " + id + " to " + names(players)), true);
        return awarded;
    }

    /** attribute target attribute base set value: the base value of that attribute of the living target. */
    private void registerAttribute() {
        dispatcher.register(m_82127_("attribute")
                .requires(source -> source.m_6761_(2))
                .then(m_82129_("target", EntityArgument.entity()).then(m_82129_("attribute", new IdArgument())
                        .then(m_82127_("base").then(m_82127_("set").then(m_82129_("value", DoubleArgumentType.doubleArg(-Double.MAX_VALUE, Double.MAX_VALUE))
                                .executes(context -> {
                                    Entity target = EntityArgument.getEntity(context, "target");
                                    ResourceLocation id = context.getArgument("attribute", ResourceLocation.class);
                                    AttributeInstance instance = target instanceof LivingEntity living ? living.m_21051_(attribute(id)) : null;
                                    if (instance == null) {
                                        throw new CommandSyntaxException("Entity " + target.m_7755_().getString() + " has no attribute " + id);
                                    }
                                    double value = DoubleArgumentType.getDouble(context, "value");
                                    instance.m_22100_(value);
                                    context.getSource().m_288197_(() -> Component.m_237113_("Set base value for attribute " + id
                                            + " for entity " + target.m_7755_().getString() + " to " + value), true);
                                    return 1;
                                })))))));
    }

    /** The attribute of that id (minecraft:generic.attack_damage), or null. */
    private static Attribute attribute(ResourceLocation id) {
        // Only the id's path is compared, against the description id built from it; for example,
        // generic.attack_damage becomes attribute.name.generic.attack_damage. So the namespace is
        // ignored, and only attributes held in public fields of Attributes are found, unlike the
        // game, which resolves the id through the attribute registry.
        for (Field field : Attributes.class.getFields()) {
            try {
                if (field.get(null) instanceof Attribute attribute && attribute.m_22087_().equals("attribute.name." + id.m_135815_())) {
                    return attribute;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    private static <T> ResourceLocation registered(CommandContext<CommandSourceStack> context, String name, Registry<T> registry,
                                                   String kind) throws CommandSyntaxException {
        ResourceLocation id = context.getArgument(name, ResourceLocation.class);
        if (!registry.m_7804_(id)) {
            throw new CommandSyntaxException("Unknown " + kind.substring(kind.indexOf(':') + 1) + " '" + id + "'");
        }
        return id;
    }

    private static List<Entity> entities(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<Entity> found = context.getArgument("targets", EntitySelector.class).findEntities(context.getSource());
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No entity was found");
        }
        return found;
    }

    private static List<ServerPlayer> players(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : context.getArgument("targets", EntitySelector.class).findEntities(context.getSource())) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    private static String names(List<? extends Entity> entities) {
        return entities.size() == 1 ? entities.get(0).m_5446_().getString() : entities.size() + " entities";
    }

    /** Entities named by a selector, a player name or a UUID; any number of them. */
    private static final class TargetsArgument implements ArgumentType<EntitySelector> {
        @Override
        public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
            return EntitySelector.parse(reader);
        }
    }

    /**
     * An NBT compound as commands write it: {key: value, ...} with lists [...], quoted or plain
     * strings, true/false, and numbers (suffix b, s, l, f or d; else a whole number is an int, one
     * with a point a double).
     */
    private static final class NbtArgument implements ArgumentType<CompoundTag> {
        private static final Pattern NUMBER = Pattern.compile("([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:e[-+]?\\d+)?)([bslfd]?)",
                Pattern.CASE_INSENSITIVE);

        @Override
        public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != '{') {
                throw CommandSyntaxException.create("Expected '{'", reader);
            }
            return (CompoundTag) value(reader);
        }

        private static Tag value(StringReader reader) throws CommandSyntaxException {
            reader.skipWhitespace();
            if (reader.canRead() && (reader.peek() == '{' || reader.peek() == '[')) {
                boolean compound = reader.read() == '{';
                CompoundTag tag = new CompoundTag();
                ListTag list = new ListTag();
                reader.skipWhitespace();
                while (reader.canRead() && reader.peek() != (compound ? '}' : ']')) {
                    if (compound) {
                        String key = reader.readString();
                        reader.skipWhitespace();
                        reader.expect(':');
                        tag.m_128365_(key, value(reader));
                    } else {
                        list.add(value(reader));
                    }
                    reader.skipWhitespace();
                    // The comma is optional and may trail, so {a:1 b:2} and {a:1,} parse here,
                    // while the game rejects both.
                    if (reader.canRead() && reader.peek() == ',') {
                        reader.skip();
                        reader.skipWhitespace();
                    }
                }
                reader.expect(compound ? '}' : ']');
                return compound ? tag : list;
            }
            if (reader.canRead() && StringReader.isQuotedStringStart(reader.peek())) {
                return StringTag.m_129297_(reader.readQuotedString());
            }
            String text = reader.readUnquotedString();
            if (text.isEmpty()) {
                throw CommandSyntaxException.create("Expected value", reader);
            }
            return scalar(text);
        }

        private static Tag scalar(String text) {
            // Only lowercase is matched, while the game also takes TRUE or False as a byte; other
            // spellings become strings here.
            if (text.equals("true") || text.equals("false")) {
                return ByteTag.valueOf(text.equals("true"));
            }
            Matcher number = NUMBER.matcher(text);
            try {
                if (number.matches()) {
                    String digits = number.group(1);
                    return switch (number.group(2).toLowerCase(Locale.ROOT)) {
                        case "b" -> ByteTag.valueOf(Byte.parseByte(digits));
                        // An s suffix gives an IntTag in this stub, where the game makes a
                        // ShortTag.
                        case "s" -> IntTag.valueOf(Short.parseShort(digits));
                        case "l" -> LongTag.valueOf(Long.parseLong(digits));
                        case "f" -> FloatTag.valueOf(Float.parseFloat(digits));
                        case "d" -> DoubleTag.valueOf(Double.parseDouble(digits));
                        default -> digits.matches("[-+]?\\d+") ? IntTag.valueOf(Integer.parseInt(digits))
                                : DoubleTag.valueOf(Double.parseDouble(digits));
                    };
                }
            } catch (NumberFormatException outOfRange) {
                // kept as a string, as the game does
            }
            return StringTag.m_129297_(text);
        }
    }

    /** A registry id such as spore:proto (namespace optional). */
    private static final class IdArgument implements ArgumentType<ResourceLocation> {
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
