// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Core;

import java.util.List;

import com.Harbinger.Spore.Sentities.BasicInfected.InfectedDrowned;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedEvoker;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedHazmat;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedHuman;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedPlayer;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedVillager;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedVindicator;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedWanderingTrader;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedWitch;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Braiomil;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Brute;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Griefer;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Howler;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Knight;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Leaper;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Naiad;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Scamper;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Slasher;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Spitter;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Stalker;
import com.Harbinger.Spore.Sentities.EvolvedInfected.Volatile;
import com.Harbinger.Spore.Sentities.Hyper.Brot;
import com.Harbinger.Spore.Sentities.Hyper.Hevoker;
import com.Harbinger.Spore.Sentities.Hyper.Hvindicator;
import com.Harbinger.Spore.Sentities.Hyper.Inquisitor;
import com.Harbinger.Spore.Sentities.Organoids.HiveTumor;
import com.Harbinger.Spore.Sentities.Organoids.Mound;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.Harbinger.Spore.Sentities.Organoids.Verwa;
import com.Harbinger.Spore.Sentities.Organoids.Vigil;
import com.Harbinger.Spore.Sentities.Organoids.Womb;
import com.Harbinger.Spore.Sentities.Utility.ScentEntity;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The Spore mod's entity registry: each spore: id with its class, Monster attributes and a plain
 * renderer (called from EntityType's static block, so the ids exist as soon as entity types do).
 */
public final class Sentities {
    /** The calamities' ids, registered with their classes by SentitiesCalamities. */
    public static final List<String> CALAMITIES = List.of(
            "hindenburg", "hohlfresser", "hohlfresser_seg", "kraken", "stahl", "sieger", "illager_sieger",
            "gazenbreacher", "howitzer", "verfall", "leviathan", "leviathan_seg");
    /** Other ids the mod names without naming their class: plain Monsters. */
    private static final List<String> PLAIN = List.of(
            "delusioner", "vanguard", "umagi", "thorn", "nuclea", "jagd", "hollen", "grober", "gastgaber",
            "busser", "biobloob", "inf_contruct");

    private Sentities() {
    }

    /** Registers every Spore entity type. */
    public static void register() {
        // Every infected kind here shares one 0.6 by 1.95 box, bare Monster attributes and a plain
        // textured renderer; the Spore mod gives each kind its own size, its own attributes and a
        // model renderer.
        infected("inf_human", InfectedHuman::new);
        infected("inf_villager", InfectedVillager::new);
        infected("inf_wanderer", InfectedWanderingTrader::new);
        infected("inf_pillager", InfectedPillager::new);
        infected("inf_vindicator", InfectedVindicator::new);
        infected("inf_evoker", InfectedEvoker::new);
        infected("inf_witch", InfectedWitch::new);
        infected("inf_drowned", InfectedDrowned::new);
        infected("inf_player", InfectedPlayer::new);
        infected("inf_hazmat", InfectedHazmat::new);
        infected("knight", Knight::new);
        infected("griefer", Griefer::new);
        infected("leaper", Leaper::new);
        infected("slasher", Slasher::new);
        infected("spitter", Spitter::new);
        infected("howler", Howler::new);
        infected("stalker", Stalker::new);
        infected("brute", Brute::new);
        infected("braiomil", Braiomil::new);
        infected("scamper", Scamper::new);
        infected("naiad", Naiad::new);
        infected("volatile", Volatile::new);
        infected("hvindicator", Hvindicator::new);
        infected("hevoker", Hevoker::new);
        infected("brot", Brot::new);
        infected("inquisitor", Inquisitor::new);
        infected("proto", Proto::new);
        infected("hivetumor", HiveTumor::new);
        infected("reconstructor", Womb::new);
        infected("verva", Verwa::new);
        infected("vigil", Vigil::new);
        infected("mound", Mound::new);
        SentitiesCalamities.register();
        for (String path : PLAIN) {
            // Each of these ids is a bare Monster in this stub, with no behaviour of its own,
            // where the Spore mod has a class for each.
            infected(path, Monster::new);
        }
        register("scent", EntityType.Builder.m_20704_(ScentEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F));
    }

    private static <T extends Monster> void infected(String path, EntityType.EntityFactory<T> factory) {
        EntityType<T> type = register(path, EntityType.Builder.m_20704_(factory, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));
        DefaultAttributes.put(type, Monster.m_33035_().m_22265_());
        EntityRenderers.m_174036_(type, EntityRenderers.plain(new ResourceLocation("spore", "textures/entity/" + path + ".png")));
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
        return Registry.register(BuiltInRegistries.f_256780_, new ResourceLocation("spore", path), builder.m_20712_("spore:" + path));
    }

    /** A new entity of the spore: type with this path, or null if there is none. */
    public static Entity create(String path, Level level) {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path));
        return type == null ? null : type.m_20615_(level);
    }
}
