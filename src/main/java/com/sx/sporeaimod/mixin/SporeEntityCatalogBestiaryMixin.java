/*
 * After SporeEntityCatalog.scan fills its static KNOWLEDGE_BASE list, normalizes that list, merges
 * in SporeOfficialBestiary's entries, then normalizes again.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SporeBestiaryCompatibility;
import com.sx.sporeaimod.SporeEntityCatalog;
import com.sx.sporeaimod.SporeOfficialBestiary;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SporeEntityCatalog.class, remap = false)
public abstract class SporeEntityCatalogBestiaryMixin {

    @Shadow
    @Final
    private static List<SporeEntityCatalog.SporeUnitProfile> KNOWLEDGE_BASE;

    @Inject(method = "scan", at = @At("RETURN"))
    private static void sporeai$mergeOfficialBestiary(CallbackInfo ci) {
        // The first pass gives the merge normalized entries to combine with. The second pass
        // covers entries the merge added or changed.
        SporeBestiaryCompatibility.normalize(KNOWLEDGE_BASE);
        SporeOfficialBestiary.mergeInto(KNOWLEDGE_BASE);
        SporeBestiaryCompatibility.normalize(KNOWLEDGE_BASE);
    }
}
