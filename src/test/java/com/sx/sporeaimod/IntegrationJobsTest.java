/*
 * Checks three integrations on one TestGame that all tests share, started once in start and closed
 * in stop. The first is the Patchouli spore guide: it is given to each player once at login, and
 * dropped in the world when the inventory is full. The second is the Forge item-handler capability
 * a mind girl exposes over her unlocked bag pages. The third is her fighting with a gun taken from
 * her bag. Because the game is shared, each combat test places its girl at its own coordinates,
 * away from the others.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.network.PacketDistributor;
import com.tacz.guns.init.ModItems;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Patchouli guide at login, the item-handler capability of a mind girl, and her gun combat. */
class IntegrationJobsTest {
    /**
     * Shared across this class's tests, so whatever one test leaves in the world is visible to the
     * next. JUnit does not promise an order between them.
     */
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(1);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Sums the stack sizes of inventory slots whose tag names the spore guide under the
     * patchouli:book key. Stacks with no tag are skipped, so plain items never count, and a stack
     * of several guides counts as several.
     */
    private static int guides(ServerPlayer player) {
        int count = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            CompoundTag tag = player.m_150109_().m_8020_(slot).m_41783_();
            if (tag != null && "spore_ai:spore_guide".equals(tag.m_128461_("patchouli:book"))) {
                count += player.m_150109_().m_8020_(slot).m_41613_();
            }
        }
        return count;
    }

    @Test
    void everyPlayerGetsTheGuideOnceAndAFullInventoryGetsItAtItsFeet() {
        HiveWorldData hive = HiveWorldData.get(game.level());
        assertEquals(1, guides(game.player()));
        // The received_spore_guide flag in the player's hive memory is what marks delivery. The
        // relogin check below depends on that flag.
        assertTrue(hive.getPlayerMemory(game.player().m_20148_()).m_128471_("received_spore_guide"));

        // A second player gets exactly one guide at first login. After logout and login again the
        // count is still one, so the flag survives across sessions.
        game.console("login Alex");
        assertEquals(1, guides(game.host.player("Alex")));
        game.console("logout Alex");
        game.console("login Alex");
        assertEquals(1, guides(game.host.player("Alex")), "not a second time");
        game.console("logout Alex");

        ServerPlayer dev = game.player();
        // Slots 0 to 35 get full stacks of 64, leaving no room for the guide. give still reports
        // success, and after one tick the guide must exist as an item entity in the world.
        for (int slot = 0; slot < 36; slot++) {
            dev.m_150109_().m_6836_(slot, new ItemStack(Items.f_42412_, 64));
        }
        assertTrue(SporeGuideDelivery.give(dev));
        game.tick(1);
        boolean dropped = false;
        // Scans every loaded entity for a dropped item stack whose tag names the spore guide.
        for (Entity entity : game.level().m_8583_()) {
            dropped |= entity instanceof ItemEntity item && item.m_32055_().m_41783_() != null
                    && "spore_ai:spore_guide".equals(item.m_32055_().m_41783_().m_128461_("patchouli:book"));
        }
        assertTrue(dropped);
    }

    @Test
    void mindGirlExposesOnlyHerUnlockedSlots() {
        HumanoidMindEntity girl = CreateIntegrationJobsTest.girl(game, 4.5, 4.5, 10);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        IItemHandler handler = girl.getCapability(ForgeCapabilities.ITEM_HANDLER, null).orElseThrow(IllegalStateException::new);
        int slots = handler.getSlots();
        // Nine handler slots per unlocked bag page, read from the hive data for her mind.
        assertEquals(9 * HiveWorldData.get(game.level()).getMindGirlInventoryPages(mindId), slots);
        ItemStack arrows = new ItemStack(Items.f_42412_, 70);
        // Putting 70 into slot 0 leaves 6, since the slot holds 64. Index slots is one past the
        // last unlocked slot, so the whole 70 comes back.
        assertEquals(6, handler.insertItem(0, arrows, false).m_41613_());
        assertEquals(70, handler.insertItem(slots, arrows, false).m_41613_(), "a locked slot takes nothing");
        assertFalse(handler.isItemValid(slots, arrows));
        // Upgrading from the current page count (slots / 9) makes this same handler report nine
        // more slots. The handler therefore reads the page count each time instead of fixing it at
        // creation.
        assertTrue(HiveWorldData.get(game.level()).tryUpgradeMindGirlInventory(mindId, slots / 9, 6));
        assertEquals(slots + 9, handler.getSlots());
        // Taking 32 of the 64 through the handler leaves 32 in her own mind inventory. The handler
        // works directly on that inventory.
        assertEquals(32, handler.extractItem(0, 32, false).m_41613_());
        assertEquals(32, girl.getMindInventory().m_8020_(0).m_41613_());
        girl.m_146870_();
    }

    @Test
    void attackedMindGirlFightsWithTheGunInHerBagAndEatsOnlyAfterwards() {
        // The golem spawns six blocks east of her. Being hurt by it starts the fight.
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 60.5, 60.5);
        MindGirlBehaviourJobsTest.putInHerBag(game, girl, "tacz:modern_kinetic_gun", 1);
        MindGirlBehaviourJobsTest.putInHerBag(game, girl, "minecraft:bread", 4);
        Mob golem = MindLifecycleJobsTest.spawn(game, "minecraft:iron_golem", 66.5, 60.5);
        try {
            girl.m_6469_(new DamageSource("mob", golem), 4.0F);
            game.tick(40);
            assertSame(ModItems.MODERN_KINETIC_GUN.get(), girl.m_21205_().m_41720_(), "she draws the gun from her bag");
            assertFalse(girl.isEating(), "no meal in gun combat");
            // After the golem is gone, another 40 ticks lets the fight end. The test reads slot 1
            // as the bread, which went into her bag second, so a count below 4 means she ate.
            golem.m_146870_();
            game.tick(40);
            assertTrue(girl.getMindInventory().m_8020_(1).m_41613_() < 4, "she eats once the fight is over");
        } finally {
            girl.m_146870_();
            golem.m_146870_();
        }
    }

    /** Her gun loads from the ammunition in her bag and its bullets kill the zombie she fights (aggressive, as the monitor sets it). */
    @Test
    void mindGirlLoadsHerGunFromHerBagAndShootsTheZombie() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 90.5, 60.5);
        MindGirlBehaviourJobsTest.putInHerBag(game, girl, "tacz:modern_kinetic_gun", 1);
        MindGirlBehaviourJobsTest.putInHerBag(game, girl, "tacz:ammo", 40);
        // The combat mode change goes through the network payload, as the client would send it, so
        // the server's handler for it is covered too.
        PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(girl.m_19879_(), 3));
        // The zombie appears ten blocks west of her, within her reach for 100 ticks of combat.
        game.command("/summon minecraft:zombie 80.5 64 60.5");
        Mob zombie = (Mob) game.nearest("minecraft:zombie");
        game.tick(100);
        assertFalse(zombie.m_6084_(), "she shot the zombie dead");
        // Ties the kill to her rather than to any other entity in the world.
        assertSame(girl, zombie.m_21188_());
        // The test reads slot 1 as the ammunition stack put in after the gun.
        assertTrue(girl.getMindInventory().m_8020_(1).m_41613_() < 40, "her ammunition went into the gun");
        girl.m_146870_();
    }
}
