package com.sx.sporeaimod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import standin.ClientHost;
import standin.Console;
import standin.Host;
import standin.PlayerActions;

/**
 * The mod started in the stand-in the way the example starts it: one game for a test class, in its
 * own folder, with the player Dev. What Dev receives is read back as plain text.
 */
final class TestGame implements AutoCloseable {
    final Host host;

    private TestGame(Host host) {
        this.host = host;
    }

    static TestGame start() {
        try {
            return new TestGame(Host.start(Files.createTempDirectory("spore_ai-test")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The game started again in the folder of an earlier (closed) one, reading its saved world. */
    static TestGame restart(Path gameDir) {
        return new TestGame(Host.start(gameDir));
    }

    ServerPlayer player() {
        return host.player();
    }

    ServerLevel level() {
        return host.server().m_129783_();
    }

    Path gameDir() {
        return host.gameDir();
    }

    /** Runs a command as Dev and one tick; returns what Dev received meanwhile. */
    String command(String line) {
        player().receivedMessages().clear();
        host.command(line);
        host.tick(1);
        return received();
    }

    /** Dev chats the text and the game runs the given ticks; returns what Dev received meanwhile. */
    String chat(String text, int ticks) {
        player().receivedMessages().clear();
        host.chat(text);
        host.tick(ticks);
        return received();
    }

    String received() {
        List<Component> messages = player().receivedMessages();
        StringBuilder text = new StringBuilder();
        for (Component message : messages) {
            text.append(message.getString()).append('\n');
        }
        return text.toString();
    }

    void tick(int n) {
        host.tick(n);
    }

    /** A console line for the client (key, screen, click, type), then a tick; returns what it printed. */
    String client(String line) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClientHost.handleConsole(line, new PrintStream(out, true, StandardCharsets.UTF_8));
        host.tick(1);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * A console line as typed (a player's actions, other players, client lines; "as Alex ..." for
     * another player), without a tick; returns what the console printed. Messages stay with the players.
     */
    String console(String line) {
        player().receivedMessages().clear();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Console.handle(host, host.player(), line, new PrintStream(out, true, StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Dev attacks the entity from the console with the given attack damage (set by /attribute, as with a weapon of that damage; put back after). */
    String attack(Entity target, double damage) {
        AttributeInstance attackDamage = player().m_21051_(Attributes.f_22281_);
        double before = attackDamage.m_22115_();
        console("/attribute Dev minecraft:generic.attack_damage base set " + damage);
        try {
            return console("attack " + target.m_20148_());
        } finally {
            attackDamage.m_22100_(before);
        }
    }

    /** The entity nearest Dev of that type (e.g. spore:proto), as console lines name it; null when none. */
    Entity nearest(String type) {
        return PlayerActions.find(player(), type, new String[1]);
    }

    /**
     * The mind's core is killed each time it stands (waiting out each respawn) until its last life is
     * lost: the mind is then permanently dead and archived, as three deaths make it in play.
     */
    void killForGood(UUID mind) {
        HiveWorldData hive = HiveWorldData.get(level());
        for (int i = 0; i < 60 && !hive.isPermanentlyDead(mind); i++) {
            if (MindIdentityManager.findMindEntity(host.server(), mind) instanceof LivingEntity core && core.m_6084_()) {
                core.m_6074_();
            }
            tick(20);
        }
        if (!hive.isPermanentlyDead(mind)) throw new IllegalStateException("the mind outlived its cores: " + mind);
    }

    /** The first slot of Dev's open menu that shows Dev's own inventory holding the item; -1 when none. */
    int menuSlot(Item item) {
        List<Slot> slots = player().f_36096_.f_38839_;
        for (int i = 0; i < slots.size(); i++) {
            if (slots.get(i).f_40218_ == player().m_150109_() && slots.get(i).m_7993_().m_150930_(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Dev takes the item in hand from the console ("slot n" of the hotbar slot holding it). */
    void hold(Item item) {
        for (int i = 0; i < 9; i++) {
            if (player().m_150109_().m_8020_(i).m_150930_(item)) {
                console("slot " + (i + 1));
                return;
            }
        }
        throw new IllegalStateException("no " + item + " in the hotbar");
    }

    /** The console line as the named (online) player; returns what that player received. */
    String as(String name, String line) {
        ServerPlayer other = host.player(name);
        other.receivedMessages().clear();
        console("as " + name + " " + line);
        StringBuilder text = new StringBuilder();
        for (Component message : other.receivedMessages()) {
            text.append(message.getString()).append('\n');
        }
        return text.toString();
    }

    @Override
    public void close() {
        host.stop();
    }
}
