package ace.flight.neoforge.compat.toolgun;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Mixin config plugin for the structure toolgun compatibility: its mixins apply only when every
 * toolgun 0.3.6 blueprint class the compatibility calls is present. Presence is checked as class
 * files, without loading them, so it is safe while mixins are being configured.
 */
public final class ToolgunMixinConfigPlugin implements IMixinConfigPlugin {
    private static final String ROOT = "com/enxv/aeronauticsstructuretool/blueprint/";
    private static final List<String> REQUIRED_CLASSES = List.of(
            "compat/BlockEntityCompatibilityPipeline",
            "geometry/FlexibleBlockPosCodec",
            "geometry/FlexibleBlockPosCodec$Encoding",
            "geometry/LinkedBlockReferenceRemapper",
            "geometry/LoadedSubLevelCoordinates",
            "geometry/PlotBlockTransform",
            "model/CapturePlan",
            "model/CapturedSubLevel",
            "model/LoadedSubLevel");

    /**
     * Null means not checked yet. Two threads may both check, but they reach the same result.
     */
    private static volatile Boolean compatible;

    /** Whether the toolgun classes this compatibility needs are all present; checked once. */
    public static boolean isCompatibilityEnabled() {
        Boolean value = compatible;
        if (value == null) {
            ClassLoader loader = ToolgunMixinConfigPlugin.class.getClassLoader();
            // A null class loader counts as incompatible.
            boolean present = loader != null;
            for (String name : REQUIRED_CLASSES) {
                if (!present) {
                    break;
                }
                // getResource looks the class file up as a resource without loading or defining
                // the class. The first missing class ends the check.
                present = loader.getResource(ROOT + name + ".class") != null;
            }
            compatible = value = present;
        }
        return value;
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // All or nothing: every mixin of this config follows the same check.
        return isCompatibilityEnabled();
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
