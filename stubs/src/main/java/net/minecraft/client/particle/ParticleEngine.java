// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.particle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Keeps the provider of each particle type and the live particles of the client level; ticks
 * them and drops the dead ones. Sprite sets come from assets/&lt;ns&gt;/particles/&lt;name&gt;.json.
 */
public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    /** setLevel: a new level starts without particles */
    public void m_107342_(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    /** register (a provider made from the type's sprite set) */
    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(loadSprites(BuiltInRegistries.PARTICLE_TYPE.m_7981_(type))));
    }

    /** createParticle: made by the type's provider and added; null when the type has no provider or no particle was made */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle m_107370_(T options, double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) {
            return null;
        }
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    /** add */
    public void m_107344_(Particle particle) {
        particles.add(particle);
    }

    /** tick */
    public void m_107388_() {
        for (Particle particle : List.copyOf(particles)) {
            particle.m_5989_();
        }
        particles.removeIf(particle -> !particle.m_107276_());
    }

    private static SpriteSet loadSprites(ResourceLocation typeId) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        if (typeId != null) {
            String path = "assets/" + typeId.m_135827_() + "/particles/" + typeId.m_135815_() + ".json";
            try (InputStream in = ParticleEngine.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    if (json.has("textures")) {
                        for (JsonElement texture : json.getAsJsonArray("textures")) {
                            sprites.add(new TextureAtlasSprite(new ResourceLocation(texture.getAsString()), 0.0F, 1.0F, 0.0F, 1.0F));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Invalid particle definition " + path, e);
            }
        }
        if (sprites.isEmpty()) {
            sprites.add(new TextureAtlasSprite(new ResourceLocation("minecraft", "missingno"), 0.0F, 1.0F, 0.0F, 1.0F));
        }
        return (age, lifetime) -> sprites.get(Math.min(sprites.size() - 1, Math.max(0, age) * (sprites.size() - 1) / Math.max(1, lifetime)));
    }

    /** Makes a particle provider from the sprite set of its type. */
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
