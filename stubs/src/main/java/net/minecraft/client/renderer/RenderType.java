// Stand-in for Minecraft's RenderType: a named way of drawing vertices, as a plain value.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_SOLID = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        return ENTITY_SOLID.computeIfAbsent(texture, t -> new RenderType("entity_solid[" + t + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS));
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public static final class CompositeState {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder setShaderState(RenderStateShard.ShaderStateShard state) {
                return this;
            }

            public Builder setTransparencyState(RenderStateShard.TransparencyStateShard state) {
                return this;
            }

            public Builder setCullState(RenderStateShard.CullStateShard state) {
                return this;
            }

            public Builder setDepthTestState(RenderStateShard.DepthTestStateShard state) {
                return this;
            }

            public Builder setWriteMaskState(RenderStateShard.WriteMaskStateShard state) {
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
