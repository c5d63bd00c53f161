// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A parsed target: a player name, an entity UUID, or one of @s, @p, @r, @a, @e with the options
 * [type=id, sort=nearest|furthest|arbitrary, limit=n] (the type filters, then the sort orders by
 * distance from the source, then the limit keeps the first n).
 */
public class EntitySelector {
    private enum Kind { NAME, UUID, SELF, NEAREST_PLAYER, RANDOM_PLAYER, ALL_PLAYERS, ALL_ENTITIES }

    private final Kind kind;
    private final String name;
    private final UUID uuid;
    private ResourceLocation type;
    private String sort = "arbitrary";
    private int limit = Integer.MAX_VALUE;

    private EntitySelector(Kind kind, String name, UUID uuid) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
    }

    /** The [key=value,...] options after a selector type. */
    private void parseOptions(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            while (reader.canRead() && reader.peek() != '=') {
                reader.skip();
            }
            if (!reader.canRead()) {
                throw CommandSyntaxException.create("Expected value for option", reader);
            }
            String key = reader.getString().substring(start, reader.getCursor()).strip();
            reader.skip();
            int end = reader.getCursor();
            while (reader.canRead() && reader.peek() != ',' && reader.peek() != ']') {
                reader.skip();
            }
            String value = reader.getString().substring(end, reader.getCursor()).strip();
            switch (key) {
                // Only a plain id is read here. Minecraft also accepts a negated type such as
                // type=!pig and entity type tags starting with #, and this stub does not handle
                // either specially.
                case "type" -> {
                    type = ResourceLocation.m_135820_(value);
                    if (type == null || !BuiltInRegistries.f_256780_.m_7804_(type)) {
                        reader.setCursor(end);
                        throw CommandSyntaxException.create("Unknown entity type '" + value + "'", reader);
                    }
                }
                case "sort" -> {
                    // Unlike Minecraft, which also accepts sort=random, this stub rejects it.
                    if (!List.of("nearest", "furthest", "arbitrary").contains(value)) {
                        reader.setCursor(end);
                        throw CommandSyntaxException.create("Invalid or unknown sort type '" + value + "'", reader);
                    }
                    sort = value;
                }
                case "limit" -> {
                    try {
                        limit = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        limit = 0;
                    }
                    if (limit < 1) {
                        reader.setCursor(end);
                        throw CommandSyntaxException.create("Limit must be at least 1", reader);
                    }
                }
                default -> {
                    reader.setCursor(start);
                    throw CommandSyntaxException.create("Unknown option '" + key + "'", reader);
                }
            }
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
            }
        }
        if (!reader.canRead()) {
            throw CommandSyntaxException.create("Expected end of options", reader);
        }
        reader.skip();
    }

    public static EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw CommandSyntaxException.create("Missing selector type", reader);
            }
            char type = reader.read();
            Kind kind = switch (type) {
                case 's' -> Kind.SELF;
                case 'p' -> Kind.NEAREST_PLAYER;
                case 'r' -> Kind.RANDOM_PLAYER;
                case 'a' -> Kind.ALL_PLAYERS;
                case 'e' -> Kind.ALL_ENTITIES;
                default -> null;
            };
            if (kind == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Unknown selector type '@" + type + "'", reader);
            }
            EntitySelector selector = new EntitySelector(kind, null, null);
            if (reader.canRead() && reader.peek() == '[') {
                selector.parseOptions(reader);
            }
            return selector;
        }
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty()) {
            throw CommandSyntaxException.create("Invalid name or UUID", reader);
        }
        try {
            return new EntitySelector(Kind.UUID, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            if (text.length() > 16) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Invalid name or UUID", reader);
            }
            return new EntitySelector(Kind.NAME, text, null);
        }
    }

    private boolean isSelector() {
        return kind != Kind.NAME && kind != Kind.UUID;
    }

    /** Whether at most one entity can be picked. */
    public boolean isSingle() {
        // Here @p and @r always count as single, whatever their limit. In Minecraft a selector is
        // single only when its limit is 1.
        return kind != Kind.ALL_PLAYERS && kind != Kind.ALL_ENTITIES || limit == 1;
    }

    /** findEntities: the entities picked, in order (empty when none). */
    public List<Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (isSelector() && !source.hasPermission(2)) {
            throw new CommandSyntaxException("Selector not allowed");
        }
        List<Entity> found = new ArrayList<>();
        List<ServerPlayer> players = source.getServer().m_6846_().m_11314_();
        switch (kind) {
            case NAME -> {
                ServerPlayer player = source.getServer().m_6846_().getPlayerByName(name);
                if (player != null) {
                    found.add(player);
                }
            }
            case UUID -> {
                for (ServerLevel level : source.getServer().m_129785_()) {
                    Entity entity = level.m_8791_(uuid);
                    if (entity != null) {
                        found.add(entity);
                        break;
                    }
                }
            }
            case SELF -> {
                if (source.getEntity() != null) {
                    found.add(source.getEntity());
                }
            }
            // @p and @r add at most one entity, whatever the limit option says. In Minecraft,
            // @p[limit=3] or @r[limit=3] returns up to three players.
            case NEAREST_PLAYER -> {
                Vec3 at = source.getPosition();
                source.getLevel().m_6907_().stream()
                        .min(Comparator.comparingDouble(p -> p.m_20182_().m_82557_(at)))
                        .ifPresent(found::add);
            }
            case RANDOM_PLAYER -> {
                if (!players.isEmpty()) {
                    found.add(players.get(java.util.concurrent.ThreadLocalRandom.current().nextInt(players.size())));
                }
            }
            case ALL_PLAYERS -> found.addAll(players);
            // Every entity of every level is added, dead ones included, whereas Minecraft's @e
            // keeps only entities that are alive.
            case ALL_ENTITIES -> {
                for (ServerLevel level : source.getServer().m_129785_()) {
                    level.m_8583_().forEach(found::add);
                }
            }
        }
        if (type != null) {
            found.removeIf(entity -> !type.equals(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_())));
        }
        Vec3 at = source.getPosition();
        if (!sort.equals("arbitrary")) {
            Comparator<Entity> byDistance = Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(at));
            found.sort(sort.equals("nearest") ? byDistance : byDistance.reversed());
        }
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No entity was found");
        }
        if (found.size() > 1) {
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        }
        return found.get(0);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<Entity> found = findEntities(source);
        if (found.size() != 1 || !(found.get(0) instanceof ServerPlayer player)) {
            throw new CommandSyntaxException("No player was found");
        }
        return player;
    }
}
