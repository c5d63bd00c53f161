/*
 * Limits block breaking by mobs tagged "spore_helper" on server levels. Both handlers allow it
 * only for mobs whose type id is in SIEGE_IDS and only outside protected player homes. Untagged
 * mobs and non-server levels are left untouched.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class SporeHomeGriefingProtection {
    /**
     * Lowercase registry ids of the unit types allowed to break blocks.
     */
    private static final Set<String> SIEGE_IDS = Set.of(
            "spore:howitzer", "spore:sieger", "spore:gazenbreacher", "spore:hohlfresser",
            "spore:grakensenker", "spore:stahlmorder", "spore:leviathan", "spore:verfall",
            "spore:umagi", "spore:illager_sieger");

    private SporeHomeGriefingProtection() {
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        // Mobs without the helper tag keep their normal griefing rules.
        if (!(entity instanceof Mob mob) || !mob.m_19880_().contains("spore_helper")) {
            return;
        }
        ServerLevel level = mob.m_9236_() instanceof ServerLevel sl ? sl : null;
        if (level == null) {
            return;
        }
        // Here the mob's own position is checked against home protection, while
        // onLivingDestroyBlock checks the block being destroyed. Example: a tagged spore:howitzer
        // standing outside a home may grief, but a helper whose type is not in SIEGE_IDS is denied
        // everywhere.
        if (!isAllowedSiegeMob(mob) || PlayerHomeSavedData.get(level).isProtected(level, mob.m_20183_())) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (!(event.getEntity() instanceof Mob mob) || !mob.m_19880_().contains("spore_helper")) {
            return;
        }
        ServerLevel level = mob.m_9236_() instanceof ServerLevel sl ? sl : null;
        if (level == null) {
            return;
        }
        // Protection is checked first, and either rule on its own cancels the break.
        if (PlayerHomeSavedData.get(level).isProtected(level, event.getPos())) {
            event.setCanceled(true);
            return;
        }
        if (!isAllowedSiegeMob(mob)) {
            event.setCanceled(true);
        }
    }

    private static boolean isAllowedSiegeMob(Mob mob) {
        // The id is lowercased before the lookup so it compares against the lowercase entries.
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
        return id != null && SIEGE_IDS.contains(id.toString().toLowerCase(Locale.ROOT));
    }

}
