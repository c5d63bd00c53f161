// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command, where, with which permission level, and where its feedback goes. */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false);
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
            String textName, Component displayName, MinecraftServer server, Entity entity, boolean silent) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    /** withSuppressedOutput. */
    public CommandSourceStack m_81324_() {
        return silent ? this : new CommandSourceStack(source, worldPosition, level, permissionLevel, textName,
                displayName, server, entity, true);
    }

    /** withLevel. */
    public CommandSourceStack m_81327_(ServerLevel level) {
        // Unlike the game, which scales the position by the two dimensions' teleport scale when
        // the level changes, this copy keeps the position as it was.
        return level == this.level ? this : new CommandSourceStack(source, worldPosition, level, permissionLevel,
                textName, displayName, server, entity, silent);
    }

    /** withPosition. */
    public CommandSourceStack m_81348_(Vec3 position) {
        return position.equals(worldPosition) ? this : new CommandSourceStack(source, position, level, permissionLevel,
                textName, displayName, server, entity, silent);
    }

    /** getEntity. */
    public Entity m_81373_() {
        return entity;
    }

    public Entity getEntity() {
        return m_81373_();
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    public ServerLevel getLevel() {
        return m_81372_();
    }

    public Vec3 getPosition() {
        return worldPosition;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    public MinecraftServer getServer() {
        return m_81377_();
    }

    /** The player running the command, or null for other sources. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        return m_81375_();
    }

    /** hasPermission. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public boolean hasPermission(int level) {
        return m_6761_(level);
    }

    /** sendSuccess: the message goes to the source unless output is suppressed. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here; the game also broadcasts the message to operators when it
        // is set and the source informs admins.
        if (source.m_6999_() && !silent) {
            source.m_213846_(message.get());
        }
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        m_288197_(message, allowLogging);
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        if (source.m_7028_() && !silent) {
            source.m_213846_(message);
        }
    }

    public void sendFailure(Component message) {
        m_81352_(message);
    }
}
