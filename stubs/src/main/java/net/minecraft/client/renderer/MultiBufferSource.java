// Stand-in for Minecraft's MultiBufferSource: hands out one vertex buffer per render type.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The game's buffer source: keeps each render type's buffer until the batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> startedBuilders = new LinkedHashMap<>();
        private final java.util.List<Map.Entry<RenderType, BufferBuilder>> drawn = new java.util.ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            // Keeps every type open; the game ends the previous shared type's batch on switching.
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder());
        }

        /** The buffers written since the last end of batch, by render type. */
        public Map<RenderType, BufferBuilder> startedBuilders() {
            return startedBuilders;
        }

        /** The buffers whose batches ended (what would have been drawn), in order. */
        public java.util.List<Map.Entry<RenderType, BufferBuilder>> drawn() {
            return drawn;
        }

        public void endBatch() {
            startedBuilders.forEach((type, builder) -> drawn.add(Map.entry(type, builder)));
            startedBuilders.clear();
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) {
                drawn.add(Map.entry(type, builder));
            }
        }
    }
}
