/*
 * Tests the mod's Create integration in one shared running game. It covers the Mind Resonance
 * Drive, which turns Create kinetics from a bound mind's nutrients, and the hive totem, which sets
 * the active mind girl turning a hand crank from the seat beside it. It also covers how seats take
 * and release mind girls. Every test gets its girl from the girl helper, which sets a humanoid
 * body stage and the given nutrients in HiveWorldData. Every test builds at its own coordinates
 * and discards its entities at the end, so later tests do not meet them. The drive test reads
 * KineticBlockEntity's private capacity by reflection.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllContent;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Mind Resonance Drive, the hand cranks and the seat (offset, dismount and reseat) against the Create stand-in. */
class CreateIntegrationJobsTest {
    private static TestGame game;
    /**
     * World data looked up once after start and shared by all tests.
     */
    private static HiveWorldData hive;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        hive = HiveWorldData.get(game.level());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** A humanised mind girl of a new mind, with the given nutrients, standing at x/z. */
    static HumanoidMindEntity girl(TestGame game, double x, double z, int nutrients) {
        HumanoidMindEntity girl = MindGirls.raise(game, x, z);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        HiveWorldData hive = HiveWorldData.get(game.level());
        // The humanoid body comes from the later humanization, not from the ritual.
        hive.setBodyStage(mindId, MindBodyStage.HUMANOID);
        // The nutrients become the mind's infection points, the balance both the drive and the
        // crank task draw on.
        hive.setMindInfectionPoints(mindId, nutrients);
        return girl;
    }

    @Test
    void driveTurnsOnItsBoundMindsNutrientsAndBillsTheLoad() throws ReflectiveOperationException {
        BlockPos pos = new BlockPos(3, 64, 3);
        // The drive's output faces north: a shaft, then four presses (8 SU per RPM each) along z.
        game.command("/setblock 3 64 3 spore_ai:mind_resonance_drive");
        game.command("/setblock 3 64 2 create:shaft[axis=z]");
        for (int z = 1; z >= -2; z--) {
            game.command("/setblock 3 64 " + z + " create:mechanical_press[axis=z]");
        }
        // The block entities at the drive and at the far end of the chain, read to check
        // propagation.
        MindResonanceDriveBlockEntity drive = (MindResonanceDriveBlockEntity) game.level().m_7702_(pos);
        KineticBlockEntity lastPress = (KineticBlockEntity) game.level().m_7702_(new BlockPos(3, 64, -2));
        HumanoidMindEntity girl = girl(game, 5.5, 3.5, 4);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        game.tick(2);
        // A drive without a bound mind stays still even with a girl in range.
        assertEquals(0.0F, drive.getSpeed(), "unbound");

        // The main hand is emptied so the use at 3 64 3 is a bare-hand use of the drive.
        game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        game.console("use 3 64 3");
        game.tick(2);
        // The binding screen shows minds by the first eight characters of their UUID, so this
        // click picks the girl's mind.
        game.client("click #" + mindId.toString().substring(0, 8));
        game.client("click 连接");
        game.tick(1);
        // Once connected the drive runs at 32 RPM, and capacity is 4 nutrients x 256 SU = 1024 SU.
        assertEquals(32.0F, drive.getSpeed());
        assertEquals(32.0F, lastPress.getSpeed(), "the shaft and the presses turn with it");
        assertEquals(1024.0F, capacity(drive), 0.01F, "4 nutrients x 256 SU");
        // The direction button reverses the output, so the speed changes sign.
        game.client("click 方向：正转");
        game.tick(1);
        assertEquals(-32.0F, drive.getSpeed());
        game.client("click gui.done");

        // Load is 4 presses x 8 SU per RPM x 32 RPM = 1024 SU; at 20 ticks a second, 110 ticks
        // cover more than 5 s, and 1024 x 5 = 5120 SU·s bills one nutrient. That leaves 3
        // nutrients and 3 x 256 = 768 SU of capacity.
        game.tick(110);
        assertEquals(3, hive.getMindInfectionPoints(mindId), "5120 SU·s of the presses' 1024 SU load cost one nutrient");
        assertEquals(768.0F, capacity(drive), 0.01F);

        // Moving her to x=60, over 54 blocks from the drive, takes the mind out of range and stops
        // the whole chain.
        girl.m_6034_(60.0, 64.0, 3.5);
        game.tick(1);
        assertEquals(0.0F, drive.getSpeed(), "the mind walked out of range");
        assertEquals(0.0F, lastPress.getSpeed());
        // A new drive at the same position receives the original's serialized state, which checks
        // that the bound mind and the reversed direction persist.
        MindResonanceDriveBlockEntity copy = new MindResonanceDriveBlockEntity(pos, drive.m_58900_());
        copy.m_142466_(drive.m_187482_());
        assertEquals(mindId, copy.getBoundMindId());
        assertTrue(copy.isReversed());
        girl.m_146870_();
    }

    /**
     * Reads the capacity field declared on KineticBlockEntity, since the test has no other way to
     * read it.
     */
    private static float capacity(MindResonanceDriveBlockEntity drive) throws ReflectiveOperationException {
        Field capacity = KineticBlockEntity.class.getDeclaredField("capacity");
        capacity.setAccessible(true);
        return capacity.getFloat(drive);
    }

    @Test
    void ponderForTheDriveTellsItsSceneOnTheSchematic() {
        assertTrue(game.console("ponder spore_ai:mind_resonance_drive").contains("Opened Ponder"));
        // The screen is captured before ESCAPE closes it; the assertions run on that captured
        // text.
        String screen = game.client("screen");
        game.client("key ESCAPE");
        assertTrue(screen.contains("Scene 1/1: 心智共鸣驱动器"), screen);
        // Each scene entry starts with its tick in brackets; the scene ends at tick 455.
        assertTrue(screen.contains("[0] base plate shown: 25 blocks"), screen);
        assertTrue(screen.contains("[5] section shown from down: Block{spore_ai:mind_resonance_drive}"
                + "[axis=z,output_positive=false] at 2 1 2"), screen);
        assertTrue(screen.contains("[15] key frame, text for 70 ticks pointing at 2.5 1.5 2.0: 输出面朝向"), screen);
        assertTrue(screen.contains("实际承担的负载按每 5120 SU·秒 扣除 1 点养分"), screen);
        assertTrue(screen.contains("[455] finished"), screen);
    }

    @Test
    void hiveTotemOnAHandCrankSetsTheActiveMindGirlCranking() {
        BlockPos crankPos = new BlockPos(-6, 64, 0);
        // A west-facing crank with a seat one block west and one south of it, the seat the girl
        // works from.
        game.level().m_7731_(crankPos, AllContent.HAND_CRANK.get().m_49966_().m_61124_(HandCrankBlock.FACING, Direction.WEST), 3);
        game.level().m_7731_(crankPos.m_7918_(-1, 0, 1), AllContent.WHITE_SEAT.get().m_49966_(), 3);
        HumanoidMindEntity girl = girl(game, -6.5, 1.5, 0);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        // The totem acts on the player's active mind, so the girl is made active first.
        hive.setActiveMind(game.player().m_20148_(), mindId);
        // The inventory is emptied so the given totem lands where the slot 1 selection finds it.
        game.player().m_150109_().m_6211_();
        game.command("/give Dev spore_ai:hive_totem");
        game.console("slot 1");
        game.console("use -6 64 0");
        // With 0 nutrients the use is swallowed: the crank is not turned and no task is made.
        assertEquals(0, ((HandCrankBlockEntity) game.level().m_7702_(crankPos)).inUse, "the crank's own use is suppressed");
        assertNull(MindCrankTaskService.task(mindId), "a mind without nutrients cannot power a crank");

        // With 10 nutrients the same use creates a task and switches her primary behaviour to
        // CRANK.
        hive.setMindInfectionPoints(mindId, 10);
        game.console("use -6 64 0");
        assertNotNull(MindCrankTaskService.task(mindId));
        assertEquals(MindPrimaryBehavior.CRANK, girl.getPrimaryBehavior());
        // Ten ticks let her reach the seat and start turning.
        game.tick(10);
        HandCrankBlockEntity crank = (HandCrankBlockEntity) game.level().m_7702_(crankPos);
        assertTrue(girl.isCrankWorking());
        assertInstanceOf(SeatEntity.class, girl.m_20202_(), "she works from the seat beside the crank");
        assertTrue(crank.inUse > 0 && crank.getSpeed() != 0.0F, "she turns it");
        // Removing the crank block ends the task and unseats her within two ticks.
        game.level().m_7471_(crankPos, false);
        game.tick(2);
        assertNull(MindCrankTaskService.task(mindId), "a broken crank ends the task");
        assertNull(girl.m_20202_(), "and frees her seat");
        girl.m_146870_();
        game.tick(1);
    }

    @Test
    void bondedFavouredPlayerTakesASeatedMindGirlOffHerSeat() {
        HumanoidMindEntity girl = girl(game, 8.5, -8.5, 10);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        // The seat is spawned as an entity, and the girl is put on it directly.
        Entity seat = AllContent.SEAT.get().m_20615_(game.level());
        seat.m_6034_(8.5, 64.0, -8.5);
        game.level().m_7967_(seat);
        girl.m_7998_(seat, true);
        // 50 affection leaves the sneaking interaction without effect, while 200 lets Dev lift her
        // off.
        game.console("/sporeai affection 50");
        // Sneak is sent again in finally so Dev is no longer sneaking for later tests.
        game.console("sneak");
        try {
            game.console("interact spore_ai:mind_girl");
            assertSame(seat, girl.m_20202_(), "no protective bond yet");
            game.console("/sporeai affection 200");
            assertTrue(game.console("interact spore_ai:mind_girl").contains("SUCCESS"));
            assertNull(girl.m_20202_());
        } finally {
            game.console("sneak");
            girl.m_146870_();
            seat.m_146870_();
        }
    }

    @Test
    void girlLandingOnASeatSitsDownUnlessHerCrankWorkKeepsHerStanding() {
        BlockPos crankPos = new BlockPos(-6, 64, 20);
        BlockPos seatPos = crankPos.m_7918_(-1, 0, 1);
        game.level().m_7731_(crankPos, AllContent.HAND_CRANK.get().m_49966_().m_61124_(HandCrankBlock.FACING, Direction.WEST), 3);
        game.level().m_7731_(seatPos, AllContent.WHITE_SEAT.get().m_49966_(), 3);
        HumanoidMindEntity girl = girl(game, -6.5, 21.5, 10);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        hive.setActiveMind(game.player().m_20148_(), mindId);
        // She is favoured by Dev with 200 stored affection, which lets the sneaking interaction
        // below take her off the seat.
        hive.setFavoredPlayer(mindId, game.player().m_20148_());
        hive.setStoredAffection(mindId, game.player().m_20148_(), 200.0);
        game.player().m_150109_().m_6211_();
        game.command("/give Dev spore_ai:hive_totem");
        game.console("slot 1");
        game.console("use -6 64 20");
        game.tick(10);
        assertInstanceOf(SeatEntity.class, girl.m_20202_());
        // An infected going for her walks up to her low seat, not into the ground under it and the seat.
        game.command("/summon spore:knight -3.5 64 23.5");
        ((Mob) game.nearest("spore:knight")).m_6710_(girl);
        // Forty ticks of the knight going for her; she must stay seated throughout.
        game.tick(40);
        game.command("/kill @e[type=spore:knight]");
        assertInstanceOf(SeatEntity.class, girl.m_20202_(), "she stays on her seat");
        game.console("sneak");
        try {
            game.console("interact spore_ai:mind_girl");
        } finally {
            game.console("sneak");
        }
        assertNull(girl.m_20202_(), "taken off her seat, she works standing");
        game.tick(1);
        // Dropped onto her old seat from y=65 with a downward push, she stays unseated because her
        // crank work keeps her standing.
        girl.m_6034_(seatPos.m_123341_() + 0.5, 65.0, seatPos.m_123343_() + 0.5);
        girl.m_20334_(0.0, -1.0, 0.0);
        game.tick(2);
        assertNull(girl.m_20202_(), "Create does not seat her again");

        // A second girl with 0 nutrients has no crank task, so the same kind of landing seats her.
        HumanoidMindEntity other = girl(game, -2.5, 22.5, 0);
        BlockPos freeSeat = new BlockPos(-3, 64, 22);
        game.level().m_7731_(freeSeat, AllContent.WHITE_SEAT.get().m_49966_(), 3);
        other.m_6034_(-2.5, 65.0, 22.5);
        other.m_20334_(0.0, -1.0, 0.0);
        game.tick(2);
        assertInstanceOf(SeatEntity.class, other.m_20202_(), "any other mind girl landing there is seated");
        // A mind girl sits 0.35 lower on a seat than Create places its passengers.
        assertEquals(other.m_20202_().m_20186_() + other.m_6049_() - 0.35, other.m_20186_(), 1.0E-6);
        // The crank is removed before the girls are discarded so her task ends first.
        game.level().m_7471_(crankPos, false);
        game.tick(2);
        other.m_146870_();
        girl.m_146870_();
        game.tick(1);
    }
}
