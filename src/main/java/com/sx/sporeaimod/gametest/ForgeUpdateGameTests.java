/*
 * Server game tests that run the mod against the live game. One round-trips a token-usage snapshot
 * through its network codec. One checks that a spore:vigil scout marked with a raid task blocks
 * its own native summoning goals. One writes an entity chunk record straight into the level's
 * entity storage worker and waits for the army census to count its ForgeData owner without loading
 * that chunk. One drives calamity deployment through a paid case, an unaffordable case and an
 * autonomous case. Each test discards, releases or clears what it created before it reports
 * success.
 */
package com.sx.sporeaimod.gametest;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.CalamityDeploymentService;
import com.sx.sporeaimod.DeploymentPurpose;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindAffiliationManager;
import com.sx.sporeaimod.MindArmyBaselineRuntime;
import com.sx.sporeaimod.MindArmyCensusData;
import com.sx.sporeaimod.MindArmyStorageReader;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.TokenUsagePayloads;
import com.sx.sporeaimod.WarCoreRaidScoutAnimation;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("spore_ai")
@PrefixGameTestTemplate(false)
public final class ForgeUpdateGameTests {
	private ForgeUpdateGameTests() {
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 40)
	public static void tokenUsageWirePreservesMindAndRejectsUnauthorizedData(GameTestHelper helper) {
		UUID requestId = UUID.randomUUID();
		UUID mindId = UUID.randomUUID();
		FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
		try {
			List<TokenUsageLedger.Entry> entries = List.of(
					new TokenUsageLedger.Entry(123L, AIRequestRoute.META, 100L, 20L, 80L, 20L, mindId),
					new TokenUsageLedger.Entry(124L, AIRequestRoute.META, -1L, -1L, -1L, -1L, null));
			List<TokenUsagePayloads.MindLabel> labels = List.of(new TokenUsagePayloads.MindLabel(mindId, "Mind"));
			for (boolean authorized : new boolean[]{true, false}) {
				// Clearing resets both buffer indices, so the second pass does not read bytes left
				// over from the first.
				buffer.clear();
				TokenUsagePayloads.Snapshot.CODEC.encode(buffer, new TokenUsagePayloads.Snapshot(
						requestId, authorized, entries, labels));
				TokenUsagePayloads.Snapshot decoded = TokenUsagePayloads.Snapshot.CODEC.decode(buffer);
				helper.m_246336_(decoded.requestId().equals(requestId) && decoded.authorized() == authorized,
						"request authority lost");
				helper.m_246336_(decoded.entries().equals(authorized ? entries : List.of()),
						"usage scope leaked or changed");
				helper.m_246336_(decoded.minds().equals(authorized ? labels : List.of()),
						"Mind labels leaked or changed");
				// Asserting that nothing is left to read shows the decoder consumed exactly what
				// the encoder wrote, so a payload that still wrote withheld entries would fail
				// here.
				helper.m_277053_(buffer.isReadable(), "trailing token usage data");
			}
		} finally {
			// The heap buffer is reference counted, and a failed assertion throws out of the loop,
			// so it is released in finally.
			buffer.release();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 40)
	public static void nativeVigilTaskSuppressesNativeGoals(GameTestHelper helper) throws Exception {
		Mob scout = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:vigil"))
				.m_20615_(helper.m_177100_());
		helper.m_246336_(scout instanceof WarCoreRaidScoutAnimation, "native scout animation mixin absent");
		// A random task id in persistent data is the condition under which the native goals are
		// expected to stand down.
		scout.getPersistentData().m_128362_("spore_ai_core_raid_task", UUID.randomUUID());
		try {
			for (String goalName : List.of("WatcherMobCall", "WatcherMobSummon")) {
				// The goal classes are nested in the native Vigil class, so they are loaded by
				// name and built reflectively through a constructor that takes the scout's runtime
				// class.
				Class<?> type = Class.forName(
						"com.Harbinger.Spore.Sentities.Organoids.Vigil$" + goalName);
				Constructor<?> constructor = type.getDeclaredConstructor(scout.getClass());
				constructor.setAccessible(true);
				Goal goal = (Goal) constructor.newInstance(scout);
				helper.m_277053_(goal.m_8036_(), "task scout admitted native goal " + goalName);
				// Wave size is read before and after forcing the goal to start, so even a goal
				// that does start must leave the task wave untouched.
				int wave = (int) scout.getClass().getMethod("getWaveSize").invoke(scout);
				goal.m_8056_();
				helper.m_246336_(wave
								== (int) scout.getClass().getMethod("getWaveSize").invoke(scout),
						"native goal changed task wave");
			}
			((WarCoreRaidScoutAnimation) scout).spore_ai$beginEntrance();
			helper.m_246336_(((WarCoreRaidScoutAnimation) scout).spore_ai$emerging(),
					"scout entrance state not synchronized");
		} finally {
			// Discarded in finally so that a failed assertion still removes the scout.
			scout.m_146870_();
		}
		helper.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 200)
	public static void armyCensusReadsForgeOwnershipWithoutLoadingChunks(GameTestHelper helper)
			throws Exception {
		ServerLevel level = helper.m_177100_();
		Object manager = ObfuscationReflectionHelper
				.findField(ServerLevel.class, "f_143244_").get(level);
		EntityStorage storage = (EntityStorage) ObfuscationReflectionHelper
				.findField(PersistentEntitySectionManager.class, "f_157493_").get(manager);
		IOWorker worker = (IOWorker) ObfuscationReflectionHelper
				.findField(EntityStorage.class, "f_156539_").get(storage);
		ChunkPos pos = new ChunkPos(5000, 5000);
		UUID mind = UUID.randomUUID(), unit = UUID.randomUUID();
		// The record's Position array must match the chunk position the record is stored under.
		CompoundTag entity = new CompoundTag(), owner = new CompoundTag(), root = new CompoundTag();
		// The owner id goes inside the ForgeData compound, which is where the census must find it;
		// the id and UUID tags let the record parse as an entity.
		owner.m_128359_("spore_ai_affiliated_mind_id", mind.toString());
		entity.m_128365_("ForgeData", owner);
		entity.m_128359_("id", "minecraft:pig");
		entity.m_128362_("UUID", unit);
		ListTag entities = new ListTag();
		entities.add(entity);
		root.m_128365_("Entities", entities);
		root.m_128385_("Position", new int[]{5000, 5000});
		// Both worker calls are joined, the second with true, so the record is written out before
		// the bounded reader and the baseline scan look for it.
		worker.m_63538_(pos, root).join();
		worker.m_182498_(true).join();
		helper.m_246336_(MindArmyStorageReader.read(storage, pos).join().orElseThrow().equals(root),
				"bounded native storage read changed NBT");

		MindArmyBaselineRuntime.begin(level.m_7654_());
		// The block is retried until every assertion passes or time runs out, so the first
		// assertion just waits for the baseline to finish.
		helper.m_177361_(() -> {
			helper.m_246336_(MindArmyBaselineRuntime.finished(level.m_7654_()),
					"army baseline still running");
			MindArmyCensusData data = MindArmyCensusData.get(level);
			helper.m_246336_(data.complete(), "native storage mapping failed; census incomplete");
			helper.m_246336_(data.knownCount(mind) == 1, "ForgeData owner was not counted");
			// The chunk must still be unloaded, which shows the count came from storage and not
			// from live entities.
			helper.m_277053_(level.m_7232_(5000, 5000), "census forced chunk loading");
			// Round-trips the census through save and load. The count must survive, but the
			// restored copy must report itself incomplete.
			MindArmyCensusData restored = MindArmyCensusData.load(data.m_7176_(new CompoundTag()));
			helper.m_246336_(restored.knownCount(mind) == 1 && !restored.complete(),
					"census persistence/restart certificate invalid");
			// Cleanup runs only on the pass where every assertion above has held: it writes null
			// for the chunk, flushes, then drops the unit from the census.
			worker.m_63538_(pos, null).join();
			worker.m_182498_(true).join();
			data.remove(unit, true);
		});
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 80)
	public static void explicitCalamityChargesExactMindAndAutonomyKeepsCultivation(
			GameTestHelper helper) {
		ServerLevel level = helper.m_177100_();
		HiveWorldData hive = HiveWorldData.get(level);
		UUID mind = UUID.randomUUID();
		Mob core = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:proto"))
				.m_20615_(level);
		MindIdentityManager.setMindId(core, mind);
		core.m_21557_(true);
		core.m_20219_(helper.m_177227_(new Vec3(2, 1, 2)));
		level.m_7967_(core);
		hive.registerInitialProto(mind, core);
		FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "forge_calamity"));
		player.m_20219_(core.m_20182_());
		hive.setActiveMind(player.m_20148_(), mind);
		hive.setFavoredPlayer(mind, player.m_20148_());
		// The exact starting value is what makes the later balance check exact.
		hive.setMindInfectionPoints(mind, 100_000);
		try {
			// The last argument is the only thing that differs between the third call and the
			// first two: true asks for the named unit, false lets autonomy choose.
			CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
					DeploymentPurpose.PERSONAL, level, player, mind, core, null,
					"spore:hindenburg", player.m_20182_(), false, null, null, true);
			helper.m_246336_(result.success() && result.unitId().equals("spore:hindenburg"),
					"explicit direct calamity failed");
			// If the summon cost 3000, the mind must be left with exactly 97000, so the charge
			// fell on this mind alone.
			helper.m_246336_(result.cost() > 0
					&& hive.getMindInfectionPoints(mind) == 100_000 - result.cost(),
					"exact-Mind payment mismatch");
			helper.m_246336_(MindIdentityManager.isOwnedHelper(result.unit(), player),
					"direct summon ownership lost: expected=" + mind
							+ " active=" + MindIdentityManager.resolveActiveMind(player)
							+ " helper=" + MindIdentityManager.getHelperMindId(result.unit())
							+ " affiliation=" + MindAffiliationManager
							.getAffiliatedMindId(result.unit())
							+ " owner=" + MindIdentityManager.getHelperOwnerPlayerId(result.unit())
							+ " player=" + player.m_20148_());
			result.unit().m_146870_();
			// The cooldown is cleared so that the second deploy can fail only for lack of points,
			// not because of the first summon.
			hive.setCalamityCooldownUntil(mind, 0L);
			hive.setMindInfectionPoints(mind, 0);
			CalamityDeploymentService.Runtime.Result poor =
					CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.PERSONAL, level,
							player, mind, core, null, "spore:hindenburg", player.m_20182_(),
							false, null, null, true);
			helper.m_277053_(poor.success(), "direct summon bypassed nutrients");
			// Points are restored so that the autonomous result reflects which unit was chosen,
			// not what it cost.
			hive.setMindInfectionPoints(mind, 100_000);
			CalamityDeploymentService.Runtime.Result auto = CalamityDeploymentService.Runtime.deploy(
					DeploymentPurpose.PERSONAL, level, player, mind, core, null,
					"spore:hindenburg", player.m_20182_(), false, null, null,
					false);
			helper.m_246336_(auto.success()
					&& auto.unitId().equals("spore:reconstructor"),
					"autonomy bypassed cultivation");
			auto.unit().m_146870_();
		} finally {
			// The core is discarded in finally; each summoned unit is discarded right after its
			// own checks.
			core.m_146870_();
		}
		helper.m_177412_();
	}
}
