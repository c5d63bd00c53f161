package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.YsmPlayerMenuFilter;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the model map returned by YSM with a filtered copy, so entity
 * models are hidden from the player model menu.
 */
@Pseudo
@Mixin(targets = "com.elfmcys.yesstevemodel.O0o0oOO0OOO0O0OooOooOo0o", remap = false)
public abstract class YsmPlayerMenuMixin {
    /**
     * require = 0 lets loading continue when neither method name matches. Both names are tried.
     */
    @Inject(method = {"Ooooo0oooO0oooOOOoO0000O()Ljava/util/Map;",
            "oo0OoO00oOoo000O0000o0oo()Ljava/util/Map;"},
            at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private void sporeAi$hideEntityModels(CallbackInfoReturnable<Map<String, Object>> callback) {
        // The returned map is swapped on every return, so callers only ever get the filtered copy.
        callback.setReturnValue(YsmPlayerMenuFilter.visibleCopy(callback.getReturnValue()));
    }
}
