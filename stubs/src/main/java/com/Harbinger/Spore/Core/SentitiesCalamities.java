// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Core;

import com.Harbinger.Spore.Client.Renderers.DrakeRenderer;
import com.Harbinger.Spore.Client.Renderers.KrakenRenderer;
import com.Harbinger.Spore.Client.Renderers.LeviathanRenderer;
import com.Harbinger.Spore.Client.Renderers.SegmentRenderer;
import com.Harbinger.Spore.Sentities.Calamities.CalamitySegment;
import com.Harbinger.Spore.Sentities.Calamities.Gazenbrecher;
import com.Harbinger.Spore.Sentities.Calamities.Grakensenker;
import com.Harbinger.Spore.Sentities.Calamities.Hinderburg;
import com.Harbinger.Spore.Sentities.Calamities.Hohlfresser;
import com.Harbinger.Spore.Sentities.Calamities.Howitzer;
import com.Harbinger.Spore.Sentities.Calamities.Leviathan;
import com.Harbinger.Spore.Sentities.Calamities.Sieger;
import com.Harbinger.Spore.Sentities.Calamities.Stahlmorder;
import com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen;
import com.Harbinger.Spore.Sentities.Projectile.BileBall;
import com.Harbinger.Spore.Sentities.Projectile.HarpoonProjectile;
import com.Harbinger.Spore.Sentities.Projectile.TarBall;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;

/**
 * The Spore mod's calamities, their segments and projectiles, registered under their ids with
 * their classes (called from EntityType's static init), and the renderers of the kraken, the
 * Leviathan, the Verfall and the segments (the other calamities' are plain ones).
 */
public final class SentitiesCalamities {
    public static EntityType<BileBall> BILE_BALL;
    public static EntityType<TarBall> TAR_BALL;
    public static EntityType<HarpoonProjectile> HARPOON;
    public static EntityType<CalamitySegment> HOHLFRESSER_SEG;
    public static EntityType<CalamitySegment> LEVIATHAN_SEG;

    private SentitiesCalamities() {
    }

    public static void register() {
        calamity("sieger", Sieger::new, 3.0F, 3.5F);
        calamity("illager_sieger", Monster::new, 3.0F, 3.5F);
        calamity("howitzer", Howitzer::new, 3.0F, 4.0F);
        calamity("hindenburg", Hinderburg::new, 6.0F, 4.0F);
        calamity("hohlfresser", Hohlfresser::new, 2.0F, 2.0F);
        calamity("gazenbreacher", Gazenbrecher::new, 3.0F, 2.0F);
        calamity("stahl", Stahlmorder::new, 1.6F, 3.5F);
        EntityType<Grakensenker> kraken = calamity("kraken", Grakensenker::new, 4.0F, 4.0F);
        EntityType<Leviathan> leviathan = calamity("leviathan", Leviathan::new, 3.0F, 2.0F);
        EntityType<Verfalldrachen> verfall = calamity("verfall", Verfalldrachen::new, 4.0F, 3.0F);
        HOHLFRESSER_SEG = calamity("hohlfresser_seg", CalamitySegment::new, 1.8F, 1.8F);
        LEVIATHAN_SEG = calamity("leviathan_seg", CalamitySegment::new, 2.5F, 1.8F);
        BILE_BALL = type("bile_ball", BileBall::new, 0.5F);
        TAR_BALL = type("tar_ball", TarBall::new, 0.5F);
        HARPOON = type("harpoon", HarpoonProjectile::new, 0.5F);
        EntityRenderers.m_174036_(kraken, KrakenRenderer::new);
        EntityRenderers.m_174036_(leviathan, LeviathanRenderer::new);
        EntityRenderers.m_174036_(verfall, DrakeRenderer::new);
        EntityRenderers.m_174036_(HOHLFRESSER_SEG, context -> new SegmentRenderer(context, "hohlfresser_seg"));
        EntityRenderers.m_174036_(LEVIATHAN_SEG, context -> new SegmentRenderer(context, "leviathan_seg"));
    }

    /** A calamity: Monster attributes with 300 health and 4 attack damage, a plain renderer until its own is registered. */
    private static <T extends LivingEntity> EntityType<T> calamity(String path, EntityType.EntityFactory<T> factory,
                                                                    float width, float height) {
        EntityType<T> type = Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("spore", path),
                EntityType.Builder.m_20704_(factory, MobCategory.MONSTER).m_20699_(width, height).m_20712_("spore:" + path));
        // Every calamity gets the same fixed 300 health and 4 attack damage here, while the Spore
        // mod takes these values for each calamity from its server config.
        DefaultAttributes.put(type, Monster.m_33035_().m_22268_(Attributes.f_22276_, 300.0D)
                .m_22268_(Attributes.f_22281_, 4.0D).m_22265_());
        EntityRenderers.m_174036_(type, EntityRenderers.plain(new ResourceLocation("spore", "textures/entity/" + path + ".png")));
        return type;
    }

    private static <T extends Entity> EntityType<T> type(String path, EntityType.EntityFactory<T> factory, float size) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("spore", path),
                EntityType.Builder.m_20704_(factory, MobCategory.MISC).m_20699_(size, size).m_20712_("spore:" + path));
    }
}
