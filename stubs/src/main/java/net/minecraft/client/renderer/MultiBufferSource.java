// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    /** getBuffer */
    VertexConsumer m_6299_(RenderType type);

    /** The buffers of a frame; nothing is drawn, so a buffer only counts the vertices it receives. */
    public class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Counter> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return buffers.computeIfAbsent(type, ignored -> new Counter());
        }

        /** Stand-in: how many vertices each render type's buffer received, in the order they were asked for. */
        public Map<RenderType, Integer> vertexCounts() {
            Map<RenderType, Integer> counts = new LinkedHashMap<>();
            buffers.forEach((type, counter) -> counts.put(type, counter.vertices));
            return counts;
        }

        /** endBatch */
        public void m_109911_() {
        }
    }

    /** A buffer that counts its vertices and drops their elements. */
    final class Counter extends VertexConsumer.Ignoring {
        private int vertices;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            vertices++;
            return this;
        }
    }
}
