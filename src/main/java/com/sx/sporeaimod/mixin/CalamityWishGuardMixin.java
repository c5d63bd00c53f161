/*
 * Guards HivemindAIController.executeWishCalamity at its head and answers Result.none() instead of
 * deploying in two cases. The first is when the player's active mind is still on calamity
 * cooldown. The second is when a matching helper owned by the player is already within 128 blocks.
 * The requested id is normalised through SporeEntityCatalog.fuzzyMatchId, lower-casing and a
 * default namespace before the registry lookup. An id that cannot be resolved falls through to the
 * original method rather than being blocked.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityDeploymentService;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.SporeEntityCatalog;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = HivemindAIController.class, remap = false)
public abstract class CalamityWishGuardMixin {

    @Inject(method = "executeWishCalamity", at = @At("HEAD"), cancellable = true)
    private static void sporeai$preventDuplicateCalamity(
            ServerPlayer player,
            String calamityId,
            boolean allowOverdraft,
            boolean playerChatOrigin,
            CallbackInfoReturnable<CalamityDeploymentService.Runtime.Result> cir) {
        // A missing player or a blank id skips every check, and the original method handles the
        // call.
        if (player == null || calamityId == null || calamityId.isBlank()) return;

        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        if (activeMind != null) {
            long now = player.m_284548_().m_46467_();
            // The cooldown is compared in ticks against a per-mind value held in HiveWorldData; a
            // player with no resolved active mind skips this check entirely.
            long cooldownUntil = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_())
                    .getCalamityCooldownUntil(activeMind);
            if (now < cooldownUntil) {
                // Remaining ticks are rounded up to whole seconds, with a floor of 1: 21 ticks
                // gives (21 + 19) / 20 = 2 seconds, and 1 tick gives 1.
                long remainingSeconds = Math.max(1L, (cooldownUntil - now + 19L) / 20L);
                player.m_5661_(Component.m_237113_("§8[系统] 灾厄仍在冷却（约 " + remainingSeconds + " 秒），这次请求不会执行。")
                        .m_130940_(ChatFormatting.ITALIC), true);
                cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
                return;
            }
        }

        String cleanId = SporeEntityCatalog.fuzzyMatchId(calamityId);
        if (cleanId == null || cleanId.isBlank()) return;

        cleanId = cleanId.trim().toLowerCase(Locale.ROOT);
        // Generic affirmative answers, "calamity", or any id containing the Chinese word for
        // calamity are mapped to spore:sieger.
        if (cleanId.equals("true") || cleanId.equals("yes") || cleanId.equals("calamity") || cleanId.contains("灾厄")) {
            cleanId = "spore:sieger";
        }
        // Ids with no namespace default to spore, so "sieger" becomes "spore:sieger".
        if (!cleanId.contains(":")) cleanId = "spore:" + cleanId;

        ResourceLocation requested = ResourceLocation.m_135820_(cleanId);
        // An id that fails to parse or is absent from the queried registry skips the duplicate
        // check and lets the original run.
        if (requested == null || !BuiltInRegistries.f_256780_.m_7804_(requested)) return;

        // The search box is the player's bounding box grown by 128 blocks on every side.
        AABB area = player.m_20191_().m_82400_(128.0D);
        // Only mobs whose registry id equals the request, that pass m_6084_, and that are owned
        // helpers of this player count; another player's unit of the same type does not block.
        boolean alreadyActive = !player.m_284548_().m_6443_(Mob.class, area, mob -> {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
            return id != null
                    && id.equals(requested)
                    && mob.m_6084_()
                    && MindIdentityManager.isOwnedHelper(mob, player);
        }).isEmpty();

        // The player is told the localised type name is already nearby, and the deployment is
        // cancelled with Result.none().
        if (alreadyActive) {
            String name = SporeEntityCatalog.getLocalizedName(cleanId);
            player.m_5661_(Component.m_237113_("§8[系统] " + name + " 已在附近；该遭遇成就未触发重复召唤。")
                            .m_130940_(ChatFormatting.ITALIC),
                    true);
            cir.setReturnValue(CalamityDeploymentService.Runtime.Result.none());
        }
    }
}
