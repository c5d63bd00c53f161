/*
 * Intercepts each setCanceled call in Spore's HandlerEvents.onLeftClickBlock. A cancel request is
 * dropped when the clicked block is spore:brain_remnants, so left-clicking that block is not
 * cancelled by this handler.
 */
package com.sx.sporeaimod.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.sEvents.HandlerEvents", remap = false)
public abstract class SporeHandlerEventsBrainRemnantMiningMixin {
    @Redirect(
            method = "onLeftClickBlock",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/event/entity/player/PlayerInteractEvent$LeftClickBlock;setCanceled(Z)V"
            ),
            require = 1
    )
    private static void spore_ai$preserveBrainRemnantMining(
            PlayerInteractEvent.LeftClickBlock event,
            boolean canceled
    ) {
        // Only a request to cancel is suppressed. setCanceled(false), and every call for other
        // blocks, is forwarded unchanged.
        if (canceled && spore_ai$isBrainRemnant(event)) {
            return;
        }
        event.setCanceled(canceled);
    }

    private static boolean spore_ai$isBrainRemnant(PlayerInteractEvent.LeftClickBlock event) {
        ResourceLocation blockId = BuiltInRegistries.f_256975_
                .m_7981_(event.getLevel().m_8055_(event.getPos()).m_60734_());
        // Namespace and path must match exactly and case-sensitively. A null id never matches.
        return blockId != null
                && "spore".equals(blockId.m_135827_())
                && "brain_remnants".equals(blockId.m_135815_());
    }
}
