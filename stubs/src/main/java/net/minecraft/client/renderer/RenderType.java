// Stand-in for Minecraft's RenderType: a named way of drawing vertices, as a plain value.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RenderType extends RenderStateShard {
    private static final Map<ResourceLocation, RenderType> ENTITY_SOLID = new ConcurrentHashMap<>();
    /** The render types made per texture, by name (one value per name). */
    private static final Map<String, RenderType> BY_NAME = new ConcurrentHashMap<>();
    private static final RenderType LIGHTNING = new RenderType("lightning", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS);
    private final VertexFormat format;
    private final VertexFormat.Mode mode;

    private RenderType(String name, VertexFormat format, VertexFormat.Mode mode) {
        super(name);
        this.format = format;
        this.mode = mode;
    }

    /**
     * The buffer size, crumbling and sorting flags and the composite state are ignored here, where
     * the game keeps them in the render type it returns.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode);
    }

    public static RenderType entitySolid(ResourceLocation texture) {
        // Unlike the game, where every such type is named entity_solid and keeps its texture in
        // its state, this stub puts the texture reported by the texture manager into the name.
        return ENTITY_SOLID.computeIfAbsent(texture, t -> new RenderType("entity_solid[" + shown(t) + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS));
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entity("entity_translucent", texture);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entity("entity_translucent_emissive", texture);
    }

    public static RenderType beaconBeam(ResourceLocation texture, boolean translucent) {
        return BY_NAME.computeIfAbsent("beacon_beam[" + texture + "," + translucent + "]",
                n -> new RenderType("beacon_beam[" + shown(texture) + "," + translucent + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS));
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return BY_NAME.computeIfAbsent(kind + "[" + texture + "]", n -> new RenderType(kind + "[" + shown(texture) + "]", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS));
    }

    /** The texture the game binds for it, named in the render type's name (the missing texture for one that is not there). */
    private static ResourceLocation shown(ResourceLocation texture) {
        return Minecraft.getInstance().getTextureManager().shown(texture);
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

            /**
             * Returns an empty state that holds none of the shards set on the builder, unlike the
             * game's builder, which keeps them.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState();
            }
        }
    }
}
