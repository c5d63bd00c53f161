/*
 * Decides at mixin-load time which mixins apply, based on which other mods' classes exist on the
 * classpath. onLoad probes one marker class each for TACZ, Spore, Verfalldrachen and Create and
 * stores four flags. shouldApplyMixin first rejects any mixin whose target is a Spore class that
 * is absent. It then rejects a mixin listed in one of the four name groups when that group's flag
 * is false. The remaining hooks leave the mixin config's own settings unchanged.
 */
package com.sx.sporeaimod.mixin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SporeAiMixinPlugin implements IMixinConfigPlugin {
    /**
     * The groups are keyed by simple class name. A mixin named in a group applies only when that
     * group's marker class was found.
     */
    private static final Set<String> TACZ_MIXINS = Set.of(
            "HumanoidMindEntityCombatFoodMixin",
            "HumanoidMindEntityTaczMixin",
            "RangedCombatGoalTaczMixin"
    );

    private static final Set<String> SPORE_MIXINS = Set.of(
            "SiegerVisualAttackMixin",
            "HindenburgVisualAttackMixin",
            "HowitzerVisualAttackMixin",
            "HohlfresserVisualAttackMixin",
            "GazenVisualAttackMixin",
            "GazenVisualLeapMixin",
            "KrakenVisualAttackMixin",
            "KrakenYsmRendererMixin",
            "LeviathanYsmRendererMixin",
            "SporeUtilityEntityRivalTargetMixin",
            "SporeInfectedRivalTargetMixin",
            "SporeProtoCultivationMixin",
            "SporeWombLineageMixin",
            "SporeVerwaLineageMixin",
            "SporeScentBirthMixin",
            "SporeWarCoreRaidVigilMixin",
            "SporeRaidOrganoidAnimationMixin",
            "SporeWarCoreRaidVigilGoalMixin",
            "SporeHiveTumorLineageMixin",
            "InfectedPillagerArrowPersistenceMixin",
            "SporeInfectionAffiliationMixin",
            "SporeEvolutionAffiliationMixin",
            "SporeHazmatEvolutionAffiliationMixin",
            "SporeStarvationAchievementMixin"
    );

    private static final Set<String> VERFALL_MIXINS = Set.of(
            "VerfallVisualAttackMixin",
            "VerfallTarVisualMixin",
            "VerfallYsmRendererMixin",
            "VerfalldrachenAttackAuthorityMixin",
            "VerfalldrachenGoalLifecycleMixin"
    );

    private static final Set<String> CREATE_MIXINS = Set.of(
            "CreateSeatMindGirlOffsetMixin",
            "CreateSeatMindGirlReseatMixin"
    );

    /**
     * These flags are set once in onLoad and only read afterwards in shouldApplyMixin.
     */
    private boolean taczAvailable;
    private boolean sporeAvailable;
    private boolean verfalldracheAvailable;
    private boolean createAvailable;

    @Override
    public void onLoad(String mixinPackage) {
        // The probe uses getResource, which looks up the .class file without defining or
        // initializing the class.
        ClassLoader loader = this.getClass().getClassLoader();
        taczAvailable = classResourceExists(loader, "com.tacz.guns.api.item.IGun");
        sporeAvailable = classResourceExists(loader, "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager");
        verfalldracheAvailable = classResourceExists(loader, "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen");
        createAvailable = classResourceExists(loader, "com.simibubi.create.content.contraptions.actors.seat.SeatEntity");
    }

    private static boolean classResourceExists(ClassLoader loader, String binaryName) {
        // For example, "com.tacz.guns.api.item.IGun" becomes "com/tacz/guns/api/item/IGun.class".
        String resourceName = binaryName.replace('.', '/') + ".class";
        return loader.getResource(resourceName) != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Skip mixins whose Spore target class is not present in this installation.
        if (targetClassName.startsWith("com.Harbinger.Spore.")) {
            // This is a per-target check on top of the group flags, so one missing Spore class
            // skips just the mixins aimed at it.
            if (!classResourceExists(this.getClass().getClassLoader(), targetClassName)) {
                return false;
            }
        }

        // For example, "com.sx.sporeaimod.mixin.RangedCombatGoalTaczMixin" becomes
        // "RangedCombatGoalTaczMixin". A name in no group passes all four conditions and applies.
        int separator = mixinClassName.lastIndexOf('.');
        String simpleName = separator >= 0 ? mixinClassName.substring(separator + 1) : mixinClassName;
        return (!TACZ_MIXINS.contains(simpleName) || taczAvailable)
                && (!SPORE_MIXINS.contains(simpleName) || sporeAvailable)
                && (!VERFALL_MIXINS.contains(simpleName) || verfalldracheAvailable)
                && (!CREATE_MIXINS.contains(simpleName) || createAvailable);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
