/*
 * Builds the `dispatch` command tree and a chat entry point that both lead into `run`, which turns
 * a target query into a single mob and hands the order to `ManualDispatchService.requestDetailed`.
 * The bare `dispatch` literal replies with help. The `new` and `existing` branches take a count, a
 * position and a free-text target. `cancel` cancels the player's own raids through
 * `WarCoreRaidService.cancelOwn`. `handleChat` maps an already-parsed chat intent onto the same
 * cancel or `run` paths, so both inputs share the same target resolution and feedback.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

public final class ManualDispatchCommands {
	private ManualDispatchCommands() {
	}

	public static LiteralArgumentBuilder<CommandSourceStack> build() {
		LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("dispatch").executes(c -> {
			c.getSource().m_288197_(() -> Component.m_237115_("spore_ai.dispatch.help"), false);
			return 1;
		});
		// Both mode literals get the same argument chain, and each lambda captures its own `mode`,
		// so `run` receives exactly "new" or "existing". The 1–256 bound here is only a parser
		// limit; the service checks the count again against the configured maximum. The target is
		// a greedy string, so it must come last and may contain spaces.
		for (String mode : new String[] { "new", "existing" })
			root.then(Commands.m_82127_(mode).then(Commands.m_82129_("count", IntegerArgumentType.integer(1, 256))
					.then(Commands.m_82129_("position", BlockPosArgument.m_118239_())
							.then(Commands.m_82129_("target", StringArgumentType.greedyString()).executes(c -> run(
									c.getSource(), mode, IntegerArgumentType.getInteger(c, "count"),
									BlockPosArgument.m_264582_(c, "position"),
									StringArgumentType.getString(c, "target")))))));
		// The command result is the number of raids cancelled, so cancelling when nothing is
		// running returns 0.
		root.then(Commands.m_82127_("cancel").executes(c -> {
			int n = WarCoreRaidService.cancelOwn(c.getSource().m_81375_());
			c.getSource().m_288197_(() -> Component.m_237110_("spore_ai.dispatch.cancelled", n), false);
			return n;
		}));
		return root;
	}

	/**
	 * Only `CANCEL` and `ORDER` act; any other intent kind just sends the chat details message.
	 * The order path builds a command source from the player so it can reuse `run`, and a
	 * `CommandSyntaxException` thrown there becomes the generic "invalid" denial instead of
	 * escaping into chat handling.
	 */
	public static void handleChat(ServerPlayer player, ManualDispatchChatRules.Result intent) {
		if (intent.kind() == ManualDispatchChatRules.Kind.CANCEL) {
			int count = WarCoreRaidService.cancelOwn(player);
			player.m_213846_(Component.m_237110_("spore_ai.dispatch.cancelled", count));
		} else if (intent.kind() == ManualDispatchChatRules.Kind.ORDER) {
			try {
				run(player.m_20203_(), intent.mode(), intent.count(),
						new BlockPos(intent.x(), intent.y(), intent.z()), intent.target());
			} catch (CommandSyntaxException invalid) {
				player.m_213846_(WarDispatchFeedback.message(WarDispatchResult.denied("invalid")));
			}
		}
		else
			player.m_213846_(Component.m_237115_("spore_ai.dispatch.chat_details"));
	}

	/**
	 * Resolves the target in two stages: first as an entity UUID, then, only if no mob was found
	 * and the player has an actor, by name through `WarTargetResolver`. A name match counts only
	 * when the resolver reports `UNIQUE` and exactly one living core mob of that mind lies within
	 * 64 blocks of the destination. Returns 1 when the service accepts the order, 0 on any denial.
	 */
	private static int run(CommandSourceStack source, String mode, int count, BlockPos point, String query)
			throws CommandSyntaxException {
		ServerPlayer player = source.m_81375_();
		var context = WarCommandServerGateway.context(player);
		Mob target = null;
		// The query may be a raw entity UUID; otherwise it is resolved by name below
		try {
			// `UUID.fromString` throws `IllegalArgumentException` for text that is not a UUID, and
			// that exception is swallowed so name resolution can run. A UUID that points to a
			// non-`Mob` entity also leaves `target` null.
			Entity entity = player.m_284548_().m_8791_(UUID.fromString(query.trim()));
			if (entity instanceof Mob mob)
				target = mob;
		} catch (IllegalArgumentException ignored) {
		}
		if (target == null && context.actor() != null) {
			var resolved = WarTargetResolver.resolve(context.actor().sourceMindId(), query, context.candidates());
			if (resolved.status() == WarTargetResolver.Status.UNIQUE) {
				List<Mob> matches = player.m_284548_().m_6443_(Mob.class, new AABB(point).m_82400_(64.0),
						m -> m.m_6084_() && WarCombatObjectiveRuntime.isCore(m)
								&& resolved.targetMindId().equals(MindAffiliationManager.getAffiliatedMindId(m)));
				// Two or more matching cores are treated as ambiguous and leave `target` unset.
				if (matches.size() == 1)
					target = matches.get(0);
			}
		}
		// Every resolution failure, including a well-formed UUID of a missing mob, is reported as
		// "target_near_destination".
		WarDispatchResult result = target == null ? WarDispatchResult.denied("target_near_destination")
				: ManualDispatchService.requestDetailed(player, mode, count, point, target);
		if (!result.accepted()) {
			source.m_81352_(WarDispatchFeedback.message(result));
			return 0;
		}
		source.m_288197_(
				() -> Component.m_237110_("spore_ai.dispatch.started", count, point.m_123341_(), point.m_123342_(),
						point.m_123343_()),
				false);
		return 1;
	}
}
