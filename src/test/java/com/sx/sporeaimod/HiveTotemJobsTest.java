/*
 * Checks the hive totem revival on a running test game. The first test recovers a totem for a
 * dormant mind, uses it through the console, and checks four results: dormancy, the mind's
 * nutrient balance, that there is exactly one humanoid body, and the client's item activation
 * animation. The second test calls DormantMindTotemRevivalService.tryDeductPoints directly to fix
 * how a revival cost is split between the mind's infection points, the player's points and the
 * overdraft limit. Each test starts and closes its own TestGame in try-with-resources, so the two
 * share no hive state.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class HiveTotemJobsTest {
    /**
     * Using a dormant mind's totem wakes her body next to the player, the mind pays
     * the reconstruction (into overdraft), the totem is used up and its animation plays; a second
     * totem of the awake mind does nothing.
     */
    @Test
    void usingADormantTotemWakesTheMindAndPlaysTheTotemAnimation() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = MindIdentityManager.resolveActiveMind(game.player());
            HiveWorldData hive = HiveWorldData.get(game.level());
            // Dev raises the mind into a girl by the ritual; then she is gone from the world.
            Mob proto = (Mob) MindIdentityManager.findMindEntity(game.host.server(), mind);
            MindGirls.raise(game, proto, proto.m_20185_(), proto.m_20189_()).m_146870_();
            game.player().getInventory().m_6211_();
            game.command("/sporeai recover_totem");
            ItemStack totem = game.player().m_21205_();
            assertEquals(Sporeai.HIVE_TOTEM.get(), totem.m_41720_());
            // The copy is taken while the totem is still whole, so the second attempt below can
            // hold an unused totem of the same mind.
            ItemStack spare = totem.m_41777_();
            // The balance is read before use so the expected value is before minus
            // restoreNutrientCost, whatever the config sets that cost to.
            int before = hive.getMindInfectionPoints(mind);

            game.console("use");
            game.tick(1);
            assertFalse(hive.isMindGirlDormant(mind));
            assertEquals(before - MindHumanizationConfig.restoreNutrientCost(), hive.getMindInfectionPoints(mind));
            assertTrue(totem.m_41619_());
            // Counts humanoid bodies across all loaded entities that carry this mind's id. Exactly
            // one shows the revival created a body without duplicating one.
            int bodies = 0;
            for (Entity entity : game.level().m_8583_()) {
                if (entity instanceof HumanoidMindEntity && mind.equals(MindIdentityManager.peekMindId(entity))) bodies++;
            }
            assertEquals(1, bodies);
            assertEquals(Sporeai.HIVE_TOTEM.get(), Minecraft.m_91087_().f_91063_.itemActivationItem().m_41720_());

            // The mind is awake now, so using the spare should be refused.
            game.player().m_8061_(EquipmentSlot.MAINHAND, spare);
            game.console("use");
            // The refusal is reported in chat, and the spare still holds its single item, so a
            // refused use consumes nothing.
            assertTrue(game.received().contains("已无法唤醒"), game.received());
            assertEquals(1, spare.m_41613_());
        }
    }

    /** Who pays a revival: the mind alone below the yandere threshold, else mind, then player, then overdraft. */
    @Test
    void revivalCostIsPaidByTheMindThenThePlayerWithinTheOverdraft() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = MindIdentityManager.resolveActiveMind(game.player());
            UUID dev = game.player().m_20148_();
            HiveWorldData hive = HiveWorldData.get(game.level());
            // With the mind at 4 and the player at 20, a cost of 0 succeeds. A cost of 10 fails
            // and leaves both balances untouched, because below the affection threshold only the
            // mind pays and 4 is less than 10.
            hive.setMindInfectionPoints(mind, 4);
            hive.setPlayerPoints(dev, 20);
            assertTrue(DormantMindTotemRevivalService.tryDeductPoints(game.player(), mind, 0, false));
            assertFalse(DormantMindTotemRevivalService.tryDeductPoints(game.player(), mind, 10, false));
            assertEquals(4, hive.getMindInfectionPoints(mind));
            assertEquals(20, hive.getPlayerPoints(dev));

            // Affection 200 passes the threshold, so the mind pays first and the player covers the
            // rest. For a cost of 10, the mind's 4 goes to 0 and the player pays 6, going from 20
            // to 14.
            game.command("/sporeai affection 200");
            assertTrue(DormantMindTotemRevivalService.tryDeductPoints(game.player(), mind, 10, false));
            assertEquals(0, hive.getMindInfectionPoints(mind));
            assertEquals(14, hive.getPlayerPoints(dev));
            int limit = HiveConfig.MAX_OVERDRAFT_POINTS.get();
            // With overdraft allowed and the mind at 0, the most that can be covered is the
            // player's 14 plus limit. A cost of 15 + limit fails and changes nothing. A cost of 14
            // + limit succeeds, empties the player and leaves the mind at -limit.
            assertFalse(DormantMindTotemRevivalService.tryDeductPoints(game.player(), mind, 15 + limit, true));
            assertEquals(14, hive.getPlayerPoints(dev));
            assertTrue(DormantMindTotemRevivalService.tryDeductPoints(game.player(), mind, 14 + limit, true));
            assertEquals(0, hive.getPlayerPoints(dev));
            assertEquals(-limit, hive.getMindInfectionPoints(mind));
        }
    }
}
