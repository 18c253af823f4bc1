/*
 * Calls into a blueprint tool's classes through reflection, so this code compiles without them.
 * Each static wrapper gets the shared Api, checks its argument types with requireInstance, calls
 * through invoke and checks the returned type with requireResult. The Api resolves every class,
 * enum constant and method once, on the first call to any wrapper. Methods passed a null target
 * are static on the tool side, and the rest are instance methods called on the checked argument.
 */
package ace.flight.neoforge.compat.toolgun;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

final class Toolgun036Reflection {
    private static final String ROOT =
        "com.enxv.aeronauticsstructuretool.blueprint.";
    private static final String PIPELINE = ROOT + "compat.BlockEntityCompatibilityPipeline";
    private static final String FLEXIBLE_CODEC = ROOT + "geometry.FlexibleBlockPosCodec";
    /**
     * The $ separator is the binary name of a nested type, which is the form Class.forName
     * expects.
     */
    private static final String ENCODING = FLEXIBLE_CODEC + "$Encoding";
    private static final String REFERENCE_REMAPPER = ROOT + "geometry.LinkedBlockReferenceRemapper";
    private static final String LOADED_COORDINATES = ROOT + "geometry.LoadedSubLevelCoordinates";
    private static final String PLOT_TRANSFORM = ROOT + "geometry.PlotBlockTransform";
    private static final String CAPTURE_PLAN = ROOT + "model.CapturePlan";
    private static final String CAPTURED_SUBLEVEL = ROOT + "model.CapturedSubLevel";
    private static final String LOADED_SUBLEVEL = ROOT + "model.LoadedSubLevel";

    private Toolgun036Reflection() {
    }

    /**
     * The consumer is passed through unchanged to the tool's static method, and any return value
     * is discarded.
     */
    static void forEachBlockEntity(CompoundTag plotTag, Consumer<CompoundTag> consumer) {
        invoke(api().forEachBlockEntity, null, plotTag, consumer);
    }

    /**
     * A null or wrongly typed argument is rejected with IllegalArgumentException before the call,
     * and a result that is not a UUID throws IllegalStateException.
     */
    static UUID capturedBlueprintId(Object capturedSubLevel) {
        Api api = api();
        Object value = invoke(
            api.capturedBlueprintId,
            requireInstance(api.capturedSubLevelType, capturedSubLevel, "captured sublevel")
        );
        return requireResult(UUID.class, value, "CapturedSubLevel.blueprintId()");
    }

    static ServerSubLevel loadedServerSubLevel(Object loadedSubLevel) {
        Api api = api();
        Object value = invoke(
            api.loadedSubLevel,
            requireInstance(api.loadedSubLevelType, loadedSubLevel, "loaded sublevel")
        );
        return requireResult(ServerSubLevel.class, value, "LoadedSubLevel.subLevel()");
    }

    /**
     * This is a static call, so only the loaded sublevel is type-checked; savedPosition goes
     * through as given.
     */
    static BlockPos toGlobalBlockPos(Object loadedSubLevel, BlockPos savedPosition) {
        Api api = api();
        Object value = invoke(
            api.toGlobalBlockPos,
            null,
            requireInstance(api.loadedSubLevelType, loadedSubLevel, "loaded sublevel"),
            savedPosition
        );
        return requireResult(BlockPos.class, value, "LoadedSubLevelCoordinates.toGlobalBlockPos()");
    }

    /**
     * The encoding is always NBT_BLOCK_POS, so every position written here uses that form;
     * readRequiredBlockPos takes no encoding argument.
     */
    static void writeBlockPos(CompoundTag holder, String key, BlockPos position) {
        Api api = api();
        invoke(api.writeBlockPos, null, holder, key, position, api.nbtBlockPosEncoding);
    }

    static BlockPos readRequiredBlockPos(CompoundTag holder, String key, String context) {
        Object value = invoke(api().readRequiredBlockPos, null, holder, key, context);
        return requireResult(BlockPos.class, value, "FlexibleBlockPosCodec.readRequired()");
    }

    /**
     * Only the capture plan is type-checked; the tag, keys and context go through as given, with
     * the fixed NBT_BLOCK_POS encoding added.
     */
    static void remapReferenceForSave(
        CompoundTag holder,
        String positionKey,
        String subLevelKey,
        Object capturePlan,
        String context
    ) {
        Api api = api();
        invoke(
            api.remapReferenceForSave,
            null,
            holder,
            positionKey,
            subLevelKey,
            requireInstance(api.capturePlanType, capturePlan, "capture plan"),
            api.nbtBlockPosEncoding,
            context
        );
    }

    /**
     * The map's values are not checked here, and only current must be a loaded sublevel;
     * requireMappedTarget is boxed and unboxed again for the boolean parameter.
     */
    static void remapReferenceForLoad(
        CompoundTag holder,
        String positionKey,
        String subLevelKey,
        Map<UUID, ?> loadedByBlueprintId,
        Object current,
        boolean requireMappedTarget,
        String context
    ) {
        Api api = api();
        invoke(
            api.remapReferenceForLoad,
            null,
            holder,
            positionKey,
            subLevelKey,
            loadedByBlueprintId,
            requireInstance(api.loadedSubLevelType, current, "loaded sublevel"),
            api.nbtBlockPosEncoding,
            requireMappedTarget,
            context
        );
    }

    /**
     * Each entry is checked one by one, so a single null or non-BlockEntity entry fails the whole
     * call; the copy is unmodifiable, so callers cannot change it.
     */
    static List<BlockEntity> findBlockEntities(Object plotTransform, ServerLevel level) {
        Api api = api();
        Object value = invoke(
            api.findBlockEntities,
            requireInstance(api.plotTransformType, plotTransform, "plot transform"),
            level
        );
        if (value instanceof List<?> values) {
            List<BlockEntity> blockEntities = new ArrayList<>(values.size());
            for (Object candidate : values) {
                blockEntities.add(requireResult(BlockEntity.class, candidate, "PlotBlockTransform.findBlockEntities() entry"));
            }
            return List.copyOf(blockEntities);
        }
        throw new IllegalStateException(
            "Toolgun PlotBlockTransform.findBlockEntities() returned " + resultType(value)
        );
    }

    /**
     * The first call loads ApiHolder, and that runs the whole reflective lookup.
     */
    private static Api api() {
        return ApiHolder.INSTANCE;
    }

    /**
     * isInstance is false for null, so null is rejected too; bad input from the caller gives
     * IllegalArgumentException, while bad results from the tool give IllegalStateException.
     */
    private static Object requireInstance(Class<?> expected, Object value, String role) {
        if (!expected.isInstance(value)) {
            throw new IllegalArgumentException(
                "Toolgun " + role + " has type " + resultType(value)
                    + ", expected " + expected.getName()
            );
        }
        return value;
    }

    private static <T> T requireResult(Class<T> expected, Object value, String operation) {
        if (!expected.isInstance(value)) {
            throw new IllegalStateException(
                "Toolgun " + operation + " returned " + resultType(value)
                    + ", expected " + expected.getName()
            );
        }
        return expected.cast(value);
    }

    private static String resultType(Object value) {
        return value == null ? "null" : value.getClass().getName();
    }

    /**
     * Runtime exceptions and errors thrown inside the tool method are rethrown unwrapped, so
     * callers see the original type; only checked causes are wrapped. An argument mismatch makes
     * Method.invoke throw IllegalArgumentException, which is not caught here.
     */
    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Toolgun method is not accessible: " + method, exception);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Toolgun method failed: " + method, cause);
        }
    }

    private static Class<?> load(String name) {
        try {
            // Passing false loads the class without running its static initializers; it is looked
            // up through the class loader that loaded this class.
            return Class.forName(name, false, Toolgun036Reflection.class.getClassLoader());
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException("Toolgun compatibility class is unavailable: " + name, exception);
        }
    }

    private static Method publicMethod(Class<?> owner, String name, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included, and needs the
            // parameter types to match exactly, so each tool-side type passed in must be the
            // loaded class.
            return owner.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException exception) {
            throw new IllegalStateException(
                "Toolgun compatibility method is unavailable: " + owner.getName() + "." + name,
                exception
            );
        }
    }

    /**
     * Constants are matched by their declared name, not by toString, so overriding toString cannot
     * break the lookup.
     */
    private static Object enumConstant(Class<?> enumType, String name) {
        if (!enumType.isEnum()) {
            throw new IllegalStateException(enumType.getName() + " is not an enum");
        }
        for (Object value : enumType.getEnumConstants()) {
            if (value instanceof Enum<?> enumValue && name.equals(enumValue.name())) {
                return value;
            }
        }
        throw new IllegalStateException(
            "Toolgun enum constant is unavailable: " + enumType.getName() + "." + name
        );
    }

    // Resolves the reflective API lazily on first use
    private static final class ApiHolder {
        /**
         * Class initialization runs this constructor once, safely across threads. If it throws,
         * the first caller gets ExceptionInInitializerError and every later call gets
         * NoClassDefFoundError, with no retry.
         */
        private static final Api INSTANCE = new Api();

        private ApiHolder() {
        }
    }

    private static final class Api {
        private final Class<?> capturePlanType;
        private final Class<?> capturedSubLevelType;
        private final Class<?> loadedSubLevelType;
        private final Class<?> plotTransformType;
        /**
         * The NBT_BLOCK_POS constant, kept as a plain Object because the enum type is known only
         * at runtime.
         */
        private final Object nbtBlockPosEncoding;
        private final Method forEachBlockEntity;
        private final Method capturedBlueprintId;
        private final Method loadedSubLevel;
        private final Method toGlobalBlockPos;
        private final Method writeBlockPos;
        private final Method readRequiredBlockPos;
        private final Method remapReferenceForSave;
        private final Method remapReferenceForLoad;
        private final Method findBlockEntities;

        /**
         * The classes are loaded before any method lookup because they serve as parameter types
         * for it; one missing class, constant or method aborts the whole constructor.
         */
        private Api() {
            Class<?> pipelineType = load(PIPELINE);
            Class<?> codecType = load(FLEXIBLE_CODEC);
            Class<?> encodingType = load(ENCODING);
            Class<?> referenceRemapperType = load(REFERENCE_REMAPPER);
            Class<?> loadedCoordinatesType = load(LOADED_COORDINATES);
            capturePlanType = load(CAPTURE_PLAN);
            capturedSubLevelType = load(CAPTURED_SUBLEVEL);
            loadedSubLevelType = load(LOADED_SUBLEVEL);
            plotTransformType = load(PLOT_TRANSFORM);
            nbtBlockPosEncoding = enumConstant(encodingType, "NBT_BLOCK_POS");
            forEachBlockEntity = publicMethod(
                pipelineType,
                "forEachBlockEntity",
                CompoundTag.class,
                Consumer.class
            );
            capturedBlueprintId = publicMethod(capturedSubLevelType, "blueprintId");
            loadedSubLevel = publicMethod(loadedSubLevelType, "subLevel");
            toGlobalBlockPos = publicMethod(loadedCoordinatesType, "toGlobalBlockPos", loadedSubLevelType, BlockPos.class);
            writeBlockPos = publicMethod(codecType, "write", CompoundTag.class, String.class, BlockPos.class, encodingType);
            readRequiredBlockPos = publicMethod(codecType, "readRequired", CompoundTag.class, String.class, String.class);
            remapReferenceForSave = publicMethod(
                referenceRemapperType,
                "remapForSave",
                CompoundTag.class,
                String.class,
                String.class,
                capturePlanType,
                encodingType,
                String.class
            );
            remapReferenceForLoad = publicMethod(
                referenceRemapperType,
                "remapForLoad",
                CompoundTag.class,
                String.class,
                String.class,
                Map.class,
                loadedSubLevelType,
                encodingType,
                boolean.class,
                String.class
            );
            findBlockEntities = publicMethod(plotTransformType, "findBlockEntities", ServerLevel.class);
        }
    }
}
