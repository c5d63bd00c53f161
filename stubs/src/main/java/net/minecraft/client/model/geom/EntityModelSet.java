// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bakes model layers into part trees. Only the layers named in {@link ModelLayers} are known;
 * their parts carry the game's names and default positions (there are no cubes).
 */
public class EntityModelSet {
    private static final List<String> HUMANOID = List.of("head", "hat", "body", "right_arm", "left_arm", "right_leg", "left_leg");
    private static final List<String> PLAYER_EXTRA = List.of("ear", "cloak", "left_sleeve", "right_sleeve", "left_pants", "right_pants", "jacket");

    /** bakeLayer */
    public ModelPart m_171103_(ModelLayerLocation layer) {
        if (layer.equals(ModelLayers.f_171166_)) {
            Map<String, ModelPart> parts = humanoid();
            for (String name : PLAYER_EXTRA) {
                parts.put(name, new ModelPart(new LinkedHashMap<>()));
            }
            parts.get("left_sleeve").m_104227_(5.0F, 2.0F, 0.0F);
            parts.get("right_sleeve").m_104227_(-5.0F, 2.0F, 0.0F);
            parts.get("left_pants").m_104227_(1.9F, 12.0F, 0.0F);
            parts.get("right_pants").m_104227_(-1.9F, 12.0F, 0.0F);
            return new ModelPart(parts);
        }
        if (layer.equals(ModelLayers.f_171167_) || layer.equals(ModelLayers.f_171168_)) {
            return new ModelPart(humanoid());
        }
        throw new IllegalArgumentException("No model for layer " + layer);
    }

    private static Map<String, ModelPart> humanoid() {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        for (String name : HUMANOID) {
            parts.put(name, new ModelPart(new LinkedHashMap<>()));
        }
        parts.get("right_arm").m_104227_(-5.0F, 2.0F, 0.0F);
        parts.get("left_arm").m_104227_(5.0F, 2.0F, 0.0F);
        parts.get("right_leg").m_104227_(-1.9F, 12.0F, 0.0F);
        parts.get("left_leg").m_104227_(1.9F, 12.0F, 0.0F);
        return parts;
    }
}
