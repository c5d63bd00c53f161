/*
 * Rewrites the HiveEvent that AdvancementAnalyzer.analyze returns, so that an advancement whose
 * text reads as an encounter or discovery is never taken as a summon request. The hook runs at
 * every return and builds one lower-cased string from the advancement's m_138327_ value and two
 * display components. When that string holds an encounter keyword, it swaps in a copy of the event
 * with a constraint note appended, a capped intensity and a false final flag.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.AdvancementAnalyzer;
import com.sx.sporeaimod.HiveEvent;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.DisplayInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AdvancementAnalyzer.class, remap = false)
public abstract class AdvancementSemanticGuardMixin {

    @Inject(method = "analyze", at = @At("RETURN"), cancellable = true)
    private static void sporeai$guardEncounterAdvancement(Advancement advancement, long gameTime, CallbackInfoReturnable<HiveEvent> cir) {
        HiveEvent original = cir.getReturnValue();
        // A null event, advancement or display leaves the original result untouched, because the
        // keyword match needs the display text.
        if (original == null || advancement == null || advancement.m_138320_() == null) return;

        DisplayInfo display = advancement.m_138320_();
        // Lower-casing lets the English keywords match in any case; the Chinese keywords are not
        // affected by it.
        String text = (advancement.m_138327_().toString()
                + " " + display.m_14977_().getString()
                + " " + display.m_14985_().getString())
                .toLowerCase();

        boolean encounter = text.contains("遭遇") || text.contains("发现") || text.contains("看见")
                || text.contains("遇见") || text.contains("encounter") || text.contains("discover")
                || text.contains("meet") || text.contains("sighted");
        if (!encounter) return;

        // The note says this is a fact of seeing or meeting the target, not a wish. It forbids
        // setting unit or wish_calamity unless the player later makes a new summon request, and it
        // forbids a second spawn when one is already nearby.
        String guarded = original.description() + "\n\n【AI语义硬约束】"
                + "这是遭遇/发现事实，不是玩家愿望。玩家刚刚看到、接触、攻击或遭遇目标，不代表他要求再次召唤目标。"
                + "除非玩家之后明确提出新的召唤请求，否则不得因此设置 unit 或 wish_calamity。"
                + "如果附近已经存在该生物，更不能重复生成第二只。";
        // Intensity is capped at 3, so an event at 5 becomes 3 and one at 2 stays 2; type and game
        // time carry over unchanged.
        cir.setReturnValue(new HiveEvent(
                original.type(),
                original.gameTime(),
                guarded,
                Math.min(original.intensity(), 3),
                false
        ));
    }
}
